/*
 * Exercises the update check at start. The online version code and the check time go into the info
 * database, and a higher online version stops start with an update request. A newer installed
 * build checks online again, and a failed fetch can be retried. After a passing check the licence
 * check follows; the LicenseChecker shown always calls dontAllow, so the not-licensed dialog is
 * the expected end.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

public class UpdateCheckTest extends AppTestBase {

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertDialogTextViewMessage)).getText().toString();
    }

    @Test
    public void storesTheOnlineVersionThenTheLicenceIsRefused() throws Exception {
        long before = System.currentTimeMillis();
        serveUpdatePage(1);
        startUi();

        SQLiteDatabase info = SQLiteDatabase.openDatabase(G.g3InfoDbFile.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Sorting by name puts lastUpdateDate before latestVersionCode, because 's' sorts before
        // 't' at the third letter; the two reads below rely on that order.
        Cursor c = info.rawQuery("select name, value from info where name in (?, ?) order by name",
                new String[] { "lastUpdateDate", "latestVersionCode" });
        c.moveToFirst();
        // The check time must be in the same milliseconds as currentTimeMillis and no earlier than
        // the moment before start.
        assertTrue(c.getLong(1) >= before);
        c.moveToNext();
        assertEquals(1, c.getInt(1));
        c.close();
        info.close();

        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(message(dialog).contains("not licensed"));
        // The refused licence leaves the editor layout without a parent.
        assertEquals(null, G.uiRelativeLayoutParent.getParent());
    }

    @Test
    public void aHigherOnlineVersionAsksForTheUpdateFirst() throws Exception {
        serveUpdatePage(2);
        startUi();

        assertTrue(latestDialog().isShowing());
        assertEquals("A newer version of this app is available. Please update first!", message(latestDialog()));
    }

    @Test
    public void aBuildNewerThanTheStoredVersionStillChecksOnline() throws Exception {
        serveUpdatePage(1);
        startUi();
        SQLiteDatabase info = SQLiteDatabase.openDatabase(G.g3InfoDbFile.getAbsolutePath(), null, 0);
        info.execSQL("update info set value = '0' where name = 'lastUpdateDate'"); // the last check is old
        info.close();
        // Installed build 2 is now above the stored online version 1. With the old date, start
        // must fetch again and find 3.
        shadowOf(ui.getPackageManager()).getInternalMutablePackageInfo(ui.getPackageName()).versionCode = 2;
        serveUpdatePage(3);
        startUi();

        assertEquals("A newer version of this app is available. Please update first!", message(latestDialog()));
    }

    @Test
    public void retryGetsThroughOnceThePageAnswers() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves it unanswered, so the
        // proxy set here makes the first fetch fail.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        startUi();

        Dialog failed = latestDialog();
        assertTrue(message(failed).startsWith("Check update failed"));

        serveUpdatePage(1);
        // Button 2 of the failure dialog retries the check, and idle lets the retry run before the
        // dialogs are read.
        failed.findViewById(R.id.alertDialogButton2).performClick();
        idle();

        assertTrue(!failed.isShowing());
        assertTrue(message(latestDialog()).contains("not licensed"));
    }
}
