/*
 * Starts the full UI against an update page reporting version 1 and checks that start has built
 * the menu, the table navigator, the spinner's place in the table layout, the data-type list and a
 * device id.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void initBuildsTheScreens() throws Exception {
        serveUpdatePage(1);
        startUi();

        assertFalse(G.isLiteVersion);
        assertNotNull(G.menu.findItem(R.id.uiTextViewNoOpenDatabase));
        assertEquals(R.id.tableLinearLayoutNavigator, G.linearLayoutNavigator.getId());
        assertEquals(G.spinnerTables, ((android.view.ViewGroup) G.linearLayoutTable.getChildAt(0)).getChildAt(1));
        assertEquals(6, G.dataTypes.length);
        assertNotNull(G.deviceId);
        // Only the length is fixed: exactly 32 characters.
        assertEquals(32, G.deviceId.length());
    }
}
