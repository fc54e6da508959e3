/*
 * Drives the lite build through three checks after startEditor: the Backup Manager item leads to
 * the full app's store page, exit closes without an interstitial, and a run of actions past the
 * lite limits yields the expected messages and values.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Runs in the lite build (package com.garvitra.sqliteeditor_lite). */
public class LiteTest extends JobsTestBase {

    @Test
    public void upgradeOpensTheFullAppsStorePage() throws Exception {
        startEditor();
        assertTrue(G.menu.findItem(R.id.menuBackupManager).isVisible());
        select(R.id.menuBackupManager);
        // Selecting the item must start an activity whose data is the market URI of the full
        // package.
        assertEquals("market://details?id=com.garvitra.sqliteeditor",
                shadowOf(ui).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitGoesOnWithoutTheInterstitial() throws Exception {
        // the banner's ad status is checked at the start (StartLiteTest)
        startEditor();
        select(R.id.menuAddTable);
        pressExitButton(3);
        // The InterstitialAd shown never reports a loaded ad, so exit goes straight on to the
        // toast and the close.
        assertEquals("exiting", ShadowToast.getTextOfLatestToast());
        assertClosesAfterASecond();
    }

    @Test
    public void liteLimitsHoldWithTheirMessages() throws Exception {
        startEditor();
        String attach = "Lite version can only attach 1 database";
        // The lists are compared element by element with equals, so order counts, and the Integer
        // 3 and the String "3" do not match each other.
        assertEquals(Arrays.asList("Lite version can only add upto 3 rows at once", "3", false,
                "Lite version can only delete upto 3 rows at a time", 3, true, "(1)",
                "Lite version can only add upto 2 columns at once", "2",
                "Lite version can only delete upto 2 columns at a time", 2,
                "Lite version can only delete upto 2 tables at a time", 2,
                "Lite version can only copy upto 2 columns at a time", false,
                "This feature is not available in Lite version", attach, attach, -1), pushPastLiteLimits());
    }
}
