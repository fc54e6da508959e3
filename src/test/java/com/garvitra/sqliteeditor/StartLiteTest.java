/*
 * Starts the lite UI against an update page reporting version 1. It checks that the editor layout
 * becomes the content view with no licence dialog in between, and that the ad banner records its
 * load failure.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartLiteTest extends AppTestBase {

    @Test
    public void opensTheEditorWithoutALicenceCheck() throws Exception {
        serveUpdatePage(1);
        startUi();

        assertTrue(G.isLiteVersion);
        assertTrue(ShadowToast.showedToast("Root access denied. Will run in ordinary user mode"));
        assertSame(G.uiRelativeLayoutParent, ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0));
        FrameLayout ad = (FrameLayout) G.uiRelativeLayoutParent.findViewById(R.id.uiAdViewParent);
        // The AdView shown reports ERROR_CODE_NO_FILL on every load, and that code's name must end
        // up as the hint of the banner's first child.
        assertEquals("ERROR_CODE_NO_FILL", ((TextView) ad.getChildAt(0)).getHint());
    }
}
