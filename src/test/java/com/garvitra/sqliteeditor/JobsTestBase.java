package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the full-build and lite tests of the app's own jobs share. */
abstract class JobsTestBase extends AppTestBase {

    /** Writes a database under storage() and opens it through "browse". */
    protected File openDatabase(String name, String... sql) {
        File file = writeDatabase(name, sql);
        select(R.id.menuSearchDatabase);
        pickInFileBrowser(file.getAbsolutePath());
        return file;
    }

    protected static File writeDatabase(String name, String... sql) {
        return database(storage(), name, sql);
    }

    protected static void pickTable(int index) {
        G.spinnerTables.setSelection(index);
        idle();
    }

    /** Picks a menu item as the user does, its own click listener first. */
    protected void press(int itemId) {
        ui.onPrepareOptionsMenu(G.menu);
        G.menu.performIdentifierAction(itemId, 0);
        idle();
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void confirm() {
        G.confirmationDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    /** Presses a button of the exit dialog: 0 Cancel, 1 Report bugs, 2 Exit and Rate, 3 Exit. */
    protected static void pressExitButton(int index) {
        ((ViewGroup) shadowOf(latestAlert()).getView()).getChildAt(index).performClick();
        idle();
    }

    /** The app closes a second later: the process is killed, resources closed, the activity finishing. */
    protected void assertClosesAfterASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(ui.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(G.backupsDatabase.isOpen());
        assertTrue(ui.isFinishing());
    }

    /** The message of the error dialog showing, closed with its "Okay"; null when none shows. */
    protected static String error() {
        if (!G.messageDialog.isShowing())
            return null;
        String message = shadowOf(G.messageDialog).getMessage().toString();
        G.messageDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        return message;
    }

    private static void tickThree(AlertDialog dialog) {
        ListView list = dialog.getListView();
        for (int i = 0; i < 3; i++)
            list.performItemClick(list.getChildAt(i), i, 0);
    }

    /**
     * Goes one step past each lite limit as the user would, noting after each step the message
     * shown (null when none) and what the step left.
     */
    protected List<Object> pushPastLiteLimits() {
        String[] fill = new String[5];
        for (int i = 0; i < 5; i++)
            fill[i] = "insert into people values(" + i + ", 'n', 1)";
        openDatabase("limits.db", "create table few(x)", "insert into few values(1)", "create table people(id, name, age)",
                fill[0], fill[1], fill[2], fill[3], fill[4], "create table more(x)");
        File other = writeDatabase("other.db", "create table t(x)");
        List<Object> seen = new ArrayList<>();
        // picked from the spinner: just after opening, G.cursor still holds the table list
        pickTable(1);

        // rows: "add more" past 3, ticks past 3, select all on 5 rows and on 1 (table "few"), with its count
        press(R.id.menuAdd);
        AlertDialog dialog = latestAlert();
        for (int i = 0; i < 3; i++)
            click(dialog, R.id.uiAddRowTextViewAddMore);
        seen.add(error());
        seen.add(((TextView) dialog.findViewById(R.id.uiAddRowTextViewRowQueueCount)).getText().toString());
        click(dialog, R.id.uiAddRowTextViewCancel);

        press(R.id.menuDelete);
        seen.add(G.checkBoxSelectAll.isEnabled());
        for (int i = 0; i < 4; i++) {
            G.checkBoxSelect.performClick();
            G.imageViewNext.performClick();
        }
        seen.add(error());
        seen.add(G.selectionCount);
        select(R.id.menuGroupCancelSave);
        pickTable(0);
        press(R.id.menuDelete);
        seen.add(G.checkBoxSelectAll.isEnabled());
        G.checkBoxSelectAll.performClick();
        seen.add(G.textViewRowSelectionCount.getText().toString());
        select(R.id.menuGroupCancelSave);
        pickTable(1);

        // columns added, columns deleted, tables deleted
        press(R.id.menuAddRows);
        dialog = latestAlert();
        for (int i = 0; i < 2; i++)
            click(dialog, R.id.addColumnTextViewAddMore);
        seen.add(error());
        seen.add(((TextView) dialog.findViewById(R.id.addColumnTextViewColumnQueueCount)).getText().toString());
        click(dialog, R.id.addColumnTextViewCancel);

        for (int item : new int[] {R.id.menuDeleteRow, R.id.menuDeleteColumn}) {
            press(item);
            dialog = latestAlert();
            tickThree(dialog);
            seen.add(error());
            seen.add(G.selectionCount);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }

        // columns copied from "people"
        press(R.id.menuGroupMisc);
        dialog = latestAlert();
        ((Spinner) dialog.findViewById(R.id.copyColumnsSpinnerSourceTables)).setSelection(1, false);
        idle();
        ListView source = (ListView) dialog.findViewById(R.id.copyColumnsListViewSource);
        for (int i = 0; i < 3; i++)
            source.performItemClick(source.getAdapter().getView(i, null, source), i, 0);
        seen.add(error());
        seen.add(((Checkable) source.getAdapter().getView(2, null, source)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // "search by application"
        select(R.id.menuSearchExternalStorage);
        seen.add(error());

        // one database attached, then a second one by the command prompt and by "attach database"
        select(R.id.menuTableSql);
        pickInFileBrowser(other.getAbsolutePath());
        click(latestAlert(), R.id.edittextAlertDialogTextView2);
        select(R.id.menuCopyColumns);
        dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.commandPromptEditTextCommandBox))
                .setText("attach database '" + other.getAbsolutePath() + "' as third");
        click(dialog, R.id.commandPromptButtonExecute);
        seen.add(error());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        select(R.id.menuTableSql);
        seen.add(error());
        seen.add(G.actionId);
        return seen;
    }
}
