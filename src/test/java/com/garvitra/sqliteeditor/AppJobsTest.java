/*
 * Robolectric tests that drive the app through its menus and dialogs, using helpers from
 * JobsTestBase. One test covers the backup manager: it backs up a file once, shows its properties,
 * then restores the bytes and file attributes and deletes the backup. Other tests cover file
 * creation through RuntimeExecutor, the help and about dialogs, each exit-dialog button, and the
 * lite limits being absent from the full build. Every UI test starts with startEditor, and helpers
 * call idle after each action so that posted work finishes before asserts run.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public class AppJobsTest extends JobsTestBase {

    /** Sets the database version as the user does: long press, "Set version", type, save, confirm. */
    private void saveVersion(int version) {
        G.textViewDatabaseVersion.performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuSetVersion, 0);
        G.g3EditText.setText(String.valueOf(version));
        // The version is written only after both this press and confirm().
        press(R.id.menuCancel);
        confirm();
    }

    private void setBackups(boolean on) {
        select(R.id.menuAttachDatabase);
        AlertDialog manager = latestAlert();
        ((CheckBox) manager.findViewById(R.id.settingsCheckBoxBackup)).setChecked(on);
        // The neutral button closes the dialog with the checkbox state applied.
        manager.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    private static void pickBackupAction(LinearLayout rows, int itemId) {
        // Clicking the first backup row opens its popup menu, and the action is picked from that
        // menu.
        rows.getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static long backupRows() {
        return DatabaseUtils.queryNumEntries(G.backupsDatabase, "backupsInfo");
    }

    private static void run(String command, String argument, File file) throws Exception {
        // Runs a host command and waits for it to end; its exit code is not checked.
        new ProcessBuilder(command, argument, file.getPath()).start().waitFor();
    }

    @Test
    public void backupManagerBacksUpOnceThenRestoresAndDeletes() throws Exception {
        startEditor();
        setBackups(false); // Done with no database open
        File file = openDatabase("people.db", "create table people(name)");
        saveVersion(4);
        // With backups off, a save leaves no backup row.
        assertEquals(0, backupRows());

        // Mode and modification time get known values before backups are switched on, so the
        // restore can be checked against them.
        run("chmod", "770", file);
        file.setLastModified(1_500_000_000_000L);
        // These are the bytes before the first backed-up save, which the backup must hold rather
        // than the changed file.
        byte[] original = Files.readAllBytes(file.toPath());
        setBackups(true);
        saveVersion(5);
        saveVersion(6);
        // Two saves give one row, because the file is backed up once, before its first change.
        assertEquals(1, backupRows());
        // Backup files are named by digits only, which this filter picks out of the backups
        // directory.
        File backup = G.g3BackupsDirectory.listFiles((dir, name) -> name.matches("\\d+"))[0];
        assertArrayEquals(original, Files.readAllBytes(backup.toPath()));

        select(R.id.menuAttachDatabase);
        LinearLayout rows = (LinearLayout) latestAlert().findViewById(R.id.settingsLinearLayoutBackupsParent);
        assertEquals(file.getAbsolutePath(), ((TextView) rows.getChildAt(0)).getText().toString());
        pickBackupAction(rows, R.id.menuBackupProperties);
        // The properties message holds the path, size in bytes, permission string, group and
        // modification date, each checked below.
        String properties = shadowOf(G.messageDialog).getMessage().toString();
        assertTrue(properties, properties.startsWith("path: " + file.getAbsolutePath()));
        assertTrue(properties, properties.contains("(" + backup.length() + " bytes)"));
        assertTrue(properties, properties.contains("permission: -rwxrwx---"));
        assertTrue(properties, properties.contains("group: root"));
        assertTrue(properties, properties.contains(DateFormat.getDateTimeInstance().format(new Date(1_500_000_000_000L))));
        // GNU ls has the link count where the device's has the owner, so a number is recorded
        String owner = properties.replaceAll("(?s).*owner: (\\S+).*", "$1");

        // Mode and owner are changed so that the restore has to put each one back.
        run("chmod", "644", file);
        run("chown", "2:2", file);
        pickBackupAction(rows, R.id.menuBackupRestore);
        confirm();
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        // The restore brings back the modification time and, as checked below, the mode, group and
        // owner uid as well as the bytes.
        assertEquals(1_500_000_000_000L, file.lastModified());
        PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class);
        assertEquals("rwxrwx---", PosixFilePermissions.toString(attributes.permissions()));
        assertEquals("root", attributes.group().getName());
        assertEquals(owner, String.valueOf(Files.getAttribute(file.toPath(), "unix:uid")));

        // Deleting removes the backup file, its backupsInfo row and its row in the dialog.
        pickBackupAction(rows, R.id.menuBackupDelete);
        confirm();
        assertFalse(backup.exists());
        assertEquals(0, backupRows());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void createNewFileMakesTheFileInUserMode() {
        File file = new File(storage(), "created.txt");
        // The folder is made first, so only the file itself is left to create.
        storage().mkdirs();
        assertTrue(new RuntimeExecutor().createNewFile(file.getPath()) && file.isFile());
    }

    @Test
    public void helpAndAboutShowTheirDialogs() throws Exception {
        startEditor();
        select(R.id.menuUpgrade);
        // Each of the two items shows its dialog at once; the About message is the label and
        // version on two lines.
        assertTrue(latestAlert().isShowing());
        assertEquals("Help", shadowOf(latestAlert()).getTitle().toString());
        select(R.id.menuHelp);
        assertTrue(latestAlert().isShowing());
        assertEquals("About", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("SQLite Editor\nversion 1.0", shadowOf(latestAlert()).getMessage().toString());
    }

    @Test
    public void exitDialogCancelsReportsBugsAndExits() throws Exception {
        startEditor();
        // Back shows the exit dialog, and pressExitButton presses its buttons by index.
        ui.onBackPressed();
        AlertDialog exit = latestAlert();
        assertEquals("Exit SQLite Editor?", shadowOf(exit).getMessage().toString());
        pressExitButton(0);
        assertFalse(exit.isShowing());

        select(R.id.menuAddTable);
        // The same dialog instance shows again after being hidden.
        assertTrue(exit.isShowing());
        pressExitButton(1);
        // Button 1 starts a chooser wrapping an email intent whose subject names the app and its
        // version.
        Intent chooser = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bug report for SQLite Editor 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));

        select(R.id.menuAddTable);
        // Button 3 shows the "exiting" toast and closes the activity after one second.
        pressExitButton(3);
        assertEquals("exiting", ShadowToast.getTextOfLatestToast());
        assertClosesAfterASecond();
    }

    @Test
    public void exitAndRateSchedulesTheStorePage() throws Exception {
        startEditor();
        select(R.id.menuAddTable);
        pressExitButton(2);
        // Button 2 leaves an alarm whose pending intent opens this package's store page, then
        // closes the activity as button 3 does.
        AlarmManager alarms = (AlarmManager) ui.getSystemService(Context.ALARM_SERVICE);
        assertEquals("market://details?id=com.garvitra.sqliteeditor",
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getDataString());
        assertClosesAfterASecond();
    }

    @Test
    public void liteLimitsDoNotHoldInTheFullBuild() throws Exception {
        startEditor();
        // The backup manager item stays hidden in the full build.
        assertFalse(G.menu.findItem(R.id.menuBackupManager).isVisible());
        // Each element is the full build's outcome at one step of pushPastLiteLimits, in order.
        assertEquals(Arrays.asList(null, "4", true, null, 4, true, "(1)", null, "3", null, 3, null, 3, null, true,
                null, null, null, G.ACTION_ATTACH_DATABASE), pushPastLiteLimits());
    }
}
