/*
 * Drives the editor end to end under Robolectric. Each UI test builds t.db from raw SQLite
 * statements, opens it in the editor, and then acts as a user would through menu items, dialogs,
 * pickers and fields. It then checks both the screen and the file itself, which it reads again
 * through q. The small helpers end each action with idle(), so work posted to the main looper runs
 * before any assertion. The last three tests skip the screens: they fill G's fields by hand and
 * call the static SQL trimming and where-clause code directly.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditTest extends JobsTestBase {

    /**
     * Set by open and read by q and sql, so every check reads the file of the current test.
     */
    private File db;

    /** Makes t.db under storage() from the statements and opens it in the started editor. */
    private void open(String... statements) throws Exception {
        startEditor();
        db = new File(storage(), "t.db");
        // The statements run in the given order, so a test can drop android_metadata before it
        // creates its own tables.
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        for (String s : statements)
            d.execSQL(s);
        // The test's connection is closed before the editor opens the file, leaving the editor's
        // connection the only one open on it.
        d.close();
        // The call returns false when the file is not accepted, so a bad setup fails here rather
        // than in a later, less clear assertion.
        assertTrue(UI.openFileAsDatabaseIfValid(db));
        idle();
    }

    /** Reads the database file itself: rows joined by ";", columns by "|". */
    private String q(String sql) {
        // A new read-only connection is opened on each call, so the result reflects what the
        // editor has written to disk, not what its screens show.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = d.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // A separator goes only between rows, so a query with no rows gives "", which the
            // tests use for "table gone" or "table empty".
            if (sb.length() > 0)
                sb.append(';');
            for (int i = 0; i < c.getColumnCount(); i++)
                sb.append(i > 0 ? "|" : "").append(c.getString(i));
        }
        c.close();
        d.close();
        return sb.toString();
    }

    private String sql(String table) {
        // The name goes between single quotes as is, so callers pass only names without a quote. A
        // missing table gives "", because q then finds no rows.
        return q("select sql from sqlite_master where name='" + table + "'");
    }

    // Pickers are set with setSelection(position, false): Robolectric's setSelection(position) calls
    // the listener at once with no selected view, where a device lays the spinner out first.

    /** Picks the table in the table picker (android_metadata, which Android adds, comes first). */
    private static void show(String table) {
        // The position is looked up in G.tables, so the test doesn't depend on where
        // android_metadata lands. A name that isn't there gives -1.
        G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf(table), false);
        idle();
    }

    private static EditText field(int column) {
        // The column number is the child position in G.linearLayoutRowParent, one child per column
        // in table order.
        return (EditText) G.linearLayoutRowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField);
    }

    private static String text(int column) {
        return field(column).getText().toString();
    }

    private static void press(AlertDialog d, int button) {
        // performClick runs the button's listener at once, and idle then drains whatever that
        // listener posted.
        d.getButton(button).performClick();
        idle();
    }

    /** "Okay" on the success/failure report, which refreshes the screen. */
    private static void okay() {
        press(G.messageDialog, AlertDialog.BUTTON_NEUTRAL);
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Long-presses the view and clicks the item of the popup menu it shows. */
    private static void longPress(View v, int item) {
        // performLongClick returns true only when a long-click listener handled it, so this checks
        // that the view offers a menu before its latest popup is used.
        assertTrue(v.performLongClick());
        // performIdentifierAction returns false when no item has that id, which fails the test
        // here.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0));
        idle();
    }

    private static void pick(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position, false);
        idle();
    }

    private static String toast() {
        // This returns only the latest toast, so a test that expects the same text twice calls
        // ShadowToast.reset in between.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String message(Dialog d) {
        // android.R.id.message is the AlertDialog's own message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void browse() throws Exception {
        // The third table has a quoted name with a space and a mixed-case WITHOUT ROWID clause
        // with a doubled space, so the editor cannot rely on a rowid or on the exact spelling of
        // the clause.
        open("create table a(x text, y integer)", "insert into a values('p', 1), ('q', 2), ('r', 3)",
                "create table b(z text)", "insert into b values('only')",
                "create table \"my order\"(k text primary key) Without  RowId", "insert into \"my order\" values('k1')");
        assertEquals("main(t)", ((TextView) G.spinnerDatabases.getSelectedView()).getText().toString());
        show("a");
        assertEquals("p", text(0));
        // Next moves to 'q'. Previous then returns to the first row, whose integer column reads
        // "1".
        G.imageViewNext.performClick();
        assertEquals("q", text(0));
        G.imageViewPrevious.performClick();
        assertEquals("1", text(1));

        // The typed position counts from 1: "3" shows 'r', the third of three rows.
        G.editTextCurrentRow.setText("3");
        G.editTextCurrentRow.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("r", text(0));
        // 0 and 4 both lie outside 1..3 for this table. The toast is reset each time, so the
        // second check can't pass on the first toast.
        for (String row : new String[] {"0", "4"}) {
            ShadowToast.reset();
            G.editTextCurrentRow.setText(row);
            G.editTextCurrentRow.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals("invalid position", toast());
        }

        show("b");
        assertEquals("only", text(0));
        // The item with id menuCommandPrompt shows the current table's CREATE statement in the
        // message dialog.
        select(R.id.menuCommandPrompt);
        assertEquals("CREATE TABLE b(z text)", message(G.messageDialog));
        show("my order"); // a quoted name, and no rowid in any case
        assertEquals("k1", text(0));
    }

    @Test
    public void searchInTable() throws Exception {
        // "p" occurs in x of rows 0 ('p1') and 2 ('xpq'), and only row 1 holds a null, in y.
        open("create table a(x text, y text)", "insert into a values('p1', 'a'), ('q', null), ('xpq', 'b')");
        show("a");
        G.editTextSearchBox.setText("p");
        G.imageViewSearch.performClick();
        idle();
        assertEquals("2 rows found", toast());
        assertEquals(0, G.currentRowIndex);
        List<Integer> steps = new ArrayList<Integer>();
        // Each further click moves to the next match and wraps around: 0 goes to 2, then to 0,
        // then to 2.
        for (int i = 0; i < 3; i++) {
            G.imageViewSearch.performClick();
            steps.add(G.currentRowIndex);
        }
        assertEquals(Arrays.asList(2, 0, 2), steps);
        // The view ends on 'xpq', whose "p" is at offset 1, so the selection covers [1, 2).
        assertEquals(1, field(0).getSelectionStart());
        assertEquals(2, field(0).getSelectionEnd());

        // A null search matches only row 1 and focuses y, the column that holds the null.
        G.checkBoxSearchNull.setChecked(true);
        G.imageViewSearch.performClick();
        idle();
        assertEquals("1 row found", toast());
        assertEquals(1, G.currentRowIndex);
        assertTrue(field(1).isFocused());

        G.checkBoxSearchNull.setChecked(false);
        // With the box empty and null search off, there is nothing to search for, so the button
        // only toasts a prompt.
        G.editTextSearchBox.setText("");
        G.imageViewSearch.performClick();
        assertEquals("enter value to search for", toast());
    }

    @Test
    public void saveRow() throws Exception {
        // Table w has no rowid and a key with a single quote, so saving must find the row by its
        // key with the quote doubled.
        open("create table a(x text, n integer)", "insert into a values('p', 1), ('q', 2)",
                "create table w(k text primary key, v text) without rowid",
                "insert into w values('O''Brien', 'old'), ('x', 'keep')");
        show("a");
        G.imageViewNext.performClick();
        field(1).setText("5");
        // The item with id menuCancel asks whether to save the edited row, and confirm writes the
        // change.
        press(R.id.menuCancel);
        assertEquals("Save row changes?", message(G.confirmationDialog));
        confirm();
        assertEquals("successfully updated row", toast());
        // Only the second row changes, from 2 to 5.
        assertEquals("p|1;q|5", q("select * from a"));

        // Rows of w come in key order, and 'O' sorts before 'x', so the first row shown is
        // O'Brien.
        show("w");
        field(1).setText("new");
        press(R.id.menuCancel);
        confirm();
        assertEquals("O'Brien|new;x|keep", q("select * from w order by k"));
        assertEquals("new", text(1));
    }

    @Test
    public void addAndDeleteRows() throws Exception {
        open("create table a(x text, n integer)", "insert into a values('p', 1)");
        show("a");
        select(R.id.menuDeleteTable);
        // Add-more queues the typed row and clears the fields for the next one, so Save asks about
        // both rows at once.
        press(R.id.menuAdd);
        Dialog add = latestDialog();
        typeRow(add, "q", "2");
        click(add, R.id.uiAddRowTextViewAddMore);
        typeRow(add, "r", "3");
        click(add, R.id.uiAddRowTextViewSave);
        assertEquals("Add 2 rows?", message(G.confirmationDialog));
        confirm();
        // Okay closes the report and refreshes the screen. The count becomes 3 and the view then
        // shows 'q'.
        okay();
        assertEquals("p|1;q|2;r|3", q("select * from a"));
        assertEquals("3", G.textViewRowCount.getText().toString());
        assertEquals("q", text(0));

        select(R.id.menuGroupDeleteAdd);
        press(R.id.menuDelete);
        // Only the row on screen, 'q', is ticked, so exactly that row is deleted and 'p' and 'r'
        // remain.
        G.checkBoxSelect.performClick();
        press(R.id.menuCancel);
        assertEquals("Delete 1 row?", message(G.confirmationDialog));
        confirm();
        okay();
        assertEquals("p|1;r|3", q("select * from a"));
        assertEquals("2", G.textViewRowCount.getText().toString());

        select(R.id.menuGroupDeleteAdd);
        press(R.id.menuDelete);
        // Select-all ticks every remaining row, so both go and the count drops to 0.
        G.checkBoxSelectAll.performClick();
        press(R.id.menuCancel);
        confirm();
        okay();
        assertEquals("", q("select * from a"));
        assertEquals("0", G.textViewRowCount.getText().toString());
    }

    private static void typeRow(Dialog add, String... values) {
        // Values fill the add-row fields in column order. Fields past the last value keep their
        // text.
        ViewGroup rows = add.findViewById(R.id.uiAddrowLinearLayoutRowParent);
        for (int i = 0; i < values.length; i++)
            ((EditText) rows.getChildAt(i).findViewById(R.id.columnFieldEditTextField)).setText(values[i]);
    }

    @Test
    public void renameAndAddColumns() throws Exception {
        // name_len is another column of the same table, so renaming name to it must fail as a
        // duplicate.
        open("create table a(name text, name_len integer)", "insert into a values('p', 1)");
        show("a");
        // The popup comes from a long-press on the column's label, not on its field.
        longPress(G.linearLayoutRowParent.getChildAt(0).findViewById(R.id.columnFieldTextViewColumn),
                R.id.menuRenameColumn);
        G.g3EditText.setText("name_len");
        press(R.id.menuCancel);
        confirm();
        assertTrue(message(G.messageDialog).startsWith("duplicate column name: name_len"));
        G.g3EditText.setText("full name"); // fails once its backup table is made, which goes too
        press(R.id.menuCancel);
        confirm();
        assertTrue(message(G.messageDialog).contains("syntax error"));
        G.g3EditText.setText("title"); // the editor stays open for another name
        press(R.id.menuCancel);
        confirm();
        assertEquals("successfully renamed column", toast());
        // The table is rebuilt under a quoted name, and the row keeps its values under the new
        // column name.
        assertEquals("CREATE TABLE \"a\"(title text, name_len integer)", sql("a"));
        assertEquals("p|1", q("select title, name_len from a"));
        assertEquals("title", ((TextView) G.linearLayoutRowParent.getChildAt(0)
                .findViewById(R.id.columnFieldTextViewColumn)).getText().toString());

        select(R.id.menuDeleteTable);
        press(R.id.menuAddRows);
        Dialog add = latestDialog();
        type(add, R.id.addColumnEditTextName, "r mm");
        // Type position 3 is saved as REAL. A column whose type is never picked is saved as TEXT.
        pick(add, R.id.addColumnSpinnerTypes, 3);
        // Add-more queues "r mm" and clears the fields for "c". Previous then brings the queued
        // column back, and renaming it to "r" replaces it in the queue.
        click(add, R.id.addColumnTextViewAddMore);
        type(add, R.id.addColumnEditTextName, "c");
        click(add, R.id.addColumnImageViewPrevious); // a name with a space is read back whole
        assertEquals("r mm", ((TextView) add.findViewById(R.id.addColumnEditTextName)).getText().toString());
        assertEquals(3, ((Spinner) add.findViewById(R.id.addColumnSpinnerTypes)).getSelectedItemPosition());
        type(add, R.id.addColumnEditTextName, "r");
        click(add, R.id.addColumnTextViewSave);
        assertEquals("Add 2 columns?", message(G.confirmationDialog));
        confirm();
        assertTrue(message(G.messageDialog).startsWith("success=2;"));
        okay();
        assertEquals("CREATE TABLE \"a\"(title text, name_len integer, r REAL, c TEXT)", sql("a"));
        assertEquals(4, G.linearLayoutRowParent.getChildCount());
    }

    @Test
    public void deleteColumns() throws Exception {
        // unique(b, c) spans one kept and one dropped column, which tests how the constraint is
        // trimmed.
        open("create table items(a integer primary key, b text not null, c text, d integer, unique(b, c))",
                "insert into items values(1, 'x', 'y', 2)", "create table other(z text)");
        show("items");
        // With nothing ticked, no confirmation appears and nothing is deleted.
        pickColumns();
        assertFalse(G.confirmationDialog.isShowing());
        pickColumns(2, 3);
        assertEquals("Delete columns c and d ?", message(G.confirmationDialog));
        confirm();
        okay();
        assertEquals("1|x", q("select * from items"));
        // The rows keep only a and b, and unique(b, c) shrinks to unique(b) rather than
        // disappearing.
        assertEquals("CREATE TABLE \"items\"(a integer primary key, b text not null, unique(b))", sql("items"));
        assertEquals("items", G.tables[G.currentTableIndex]);

        // Ticking the last two columns would leave none, so the table itself is dropped and the
        // view moves to "other".
        pickColumns(0, 1);
        assertTrue(message(G.confirmationDialog).startsWith("Deleting all columns"));
        confirm();
        okay();
        assertEquals("", sql("items"));
        assertEquals("other", G.tables[G.currentTableIndex]);
    }

    private void pickColumns(int... columns) {
        select(R.id.menuGroupDeleteAdd);
        press(R.id.menuDeleteRow);
        // clickOnItem toggles each listed position. With no positions given, OK is pressed with
        // nothing ticked.
        AlertDialog d = (AlertDialog) latestDialog();
        for (int c : columns)
            shadowOf(d).clickOnItem(c);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void addRenameAndDeleteTables() throws Exception {
        open("create table a(x text)");
        // The item with id menuAddColumns opens the add-table dialog, which takes one column at a
        // time.
        press(R.id.menuAddColumns);
        Dialog add = latestDialog();
        type(add, R.id.addTableEditTextTableName, "people");
        type(add, R.id.addTableEditTextName, "id");
        pick(add, R.id.addTableSpinnerTypes, 0);
        click(add, R.id.addTableCheckBoxPkey);
        click(add, R.id.addTableCheckBoxAutoInc);
        click(add, R.id.addTableTextViewAddMore);
        type(add, R.id.addTableEditTextName, "name");
        click(add, R.id.addTableCheckBoxUnique);
        click(add, R.id.addTableCheckBoxNotNull);
        click(add, R.id.addTableCheckBoxDefault);
        type(add, R.id.addTableEditTextDefaultValue, "anon");
        // This box is ticked on both name and age, which yields the table-level UNIQUE(name, age).
        click(add, R.id.addTableCheckBoxCompositeUnique1);
        click(add, R.id.addTableTextViewAddMore);
        type(add, R.id.addTableEditTextName, "age");
        pick(add, R.id.addTableSpinnerTypes, 0);
        click(add, R.id.addTableCheckBoxCheck);
        type(add, R.id.addTableEditTextCheck, "abs(age) > 0");
        click(add, R.id.addTableCheckBoxCompositeUnique1);
        click(add, R.id.addTableImageViewPrevious); // the CHECK is read back whole
        click(add, R.id.addTableImageViewNext);
        click(add, R.id.addTableTextViewSave);
        // The confirmation shows the statement qualified with "main.", while sqlite_master keeps
        // it without the schema name.
        String sql = "CREATE TABLE main.people(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT UNIQUE NOT NULL DEFAULT 'anon', age INTEGER CHECK(abs(age) > 0), UNIQUE(name, age))";
        assertTrue(message(G.confirmationDialog), message(G.confirmationDialog).contains(sql));
        confirm();
        assertEquals("successfully added table", toast());
        assertEquals(sql.replace("main.", ""), sql("people"));

        press(R.id.menuAddColumns);
        add = latestDialog();
        type(add, R.id.addTableEditTextTableName, "pairs");
        type(add, R.id.addTableEditTextName, "k");
        // Ticking the composite key on both k and v yields the table-level PRIMARY KEY(k, v). No
        // type is picked, so both columns get TEXT.
        click(add, R.id.addTableCheckBoxCompositePrimaryKey);
        click(add, R.id.addTableTextViewAddMore);
        type(add, R.id.addTableEditTextName, "v");
        click(add, R.id.addTableCheckBoxCompositePrimaryKey);
        click(add, R.id.addTableTextViewSave);
        confirm();
        assertEquals("CREATE TABLE pairs(k TEXT, v TEXT, PRIMARY KEY(k, v))", sql("pairs"));

        show("people");
        longPress(G.spinnerTables, R.id.menuRenameTable);
        // "pairs" already names a table, so the rename is refused and the editor stays open for
        // another name.
        G.g3EditText.setText("pairs");
        press(R.id.menuCancel);
        confirm();
        assertTrue(message(G.messageDialog).startsWith("there is already another table"));
        G.g3EditText.setText("folk");
        press(R.id.menuCancel);
        confirm();
        assertEquals("successfully renamed table", toast());
        assertEquals("folk", G.tables[G.currentTableIndex]);
        // After the rename, the table picker is again the second child of the first row of
        // G.linearLayoutTable.
        assertEquals(G.spinnerTables, ((ViewGroup) G.linearLayoutTable.getChildAt(0)).getChildAt(1));

        select(R.id.menuGroupDeleteAdd);
        press(R.id.menuDeleteColumn);
        AlertDialog d = (AlertDialog) latestDialog();
        List<String> tables = Arrays.asList(G.tables);
        // Positions come from G.tables, so the list in the dialog follows that order.
        shadowOf(d).clickOnItem(tables.indexOf("folk"));
        shadowOf(d).clickOnItem(tables.indexOf("pairs"));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Delete tables folk and pairs ?", message(G.confirmationDialog));
        confirm();
        okay();
        // Both ticked tables are gone, and the unticked table a is untouched.
        assertEquals("", sql("folk") + sql("pairs"));
        assertEquals("CREATE TABLE a(x text)", sql("a"));
    }

    @Test
    public void copyColumns() throws Exception {
        open("create table a(x text, y integer)", "insert into a values('p', 1), ('q', 2)",
                "create table b(m integer, n text)", "create table \"my b\"(k)");
        show("b");
        press(R.id.menuGroupMisc);
        AlertDialog d = (AlertDialog) latestDialog();
        List<String> tables = Arrays.asList(G.tables);
        ListView src = d.findViewById(R.id.copyColumnsListViewSource);
        // "my b" has a single untyped column, so the source list shows one item.
        pick(d, R.id.copyColumnsSpinnerSourceTables, tables.indexOf("my b"));
        assertEquals(1, src.getAdapter().getCount());
        pick(d, R.id.copyColumnsSpinnerSourceTables, tables.indexOf("a"));
        pick(d, R.id.copyColumnsSpinnerDestTables, tables.indexOf("b"));
        assertEquals("main", ((TextView) ((Spinner) d.findViewById(R.id.copyColumnsSpinnerDestDatabase))
                .getSelectedView()).getText().toString());
        ListView dst = d.findViewById(R.id.copyColumnsListViewDest);
        // Columns pair up in click order: source x then y, against destination n then m, so x goes
        // to n and y goes to m.
        shadowOf(src).performItemClick(0);
        shadowOf(src).performItemClick(1);
        shadowOf(dst).performItemClick(1);
        shadowOf(dst).performItemClick(0);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Copy main.a(x, y) to main.b(n, m)?", message(G.confirmationDialog));
        confirm();
        assertEquals("successfully copied columns", toast());
        // In b's column order (m, n) the copied rows read 1|p and 2|q, and the count shown is b's
        // 2 rows.
        assertEquals("1|p;2|q", q("select * from b"));
        assertEquals("2", G.textViewRowCount.getText().toString());

        // This is a second database. The item with id menuTableSql attaches it through the file
        // browser, and the click confirms.
        File nursery = database(storage(), "nursery.db", "create table stock(item text, price real)",
                "insert into stock values('fern', 6.99)");
        select(R.id.menuTableSql);
        pickInFileBrowser(nursery.getPath());
        click(latestDialog(), R.id.edittextAlertDialogTextView2);
        press(R.id.menuGroupMisc);
        // The same dialog object is shown again, and source database position 1 is the attached
        // nursery.
        pick(d, R.id.copyColumnsSpinnerSourceDatabase, 1);
        pick(d, R.id.copyColumnsSpinnerDestTables, tables.indexOf("b"));
        shadowOf(src).performItemClick(0);
        shadowOf(dst).performItemClick(1);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Copy nursery.stock(item) to main.b(n)?", message(G.confirmationDialog));
        confirm();
        // Only n receives stock.item, so m of the new row is null.
        assertEquals("1|p;2|q;null|fern", q("select * from b"));
        press(R.id.menuGroupMisc); // opens again, on main's tables
        // The source table picker starts again at main's first table.
        assertEquals(tables.get(0), ((Spinner) d.findViewById(R.id.copyColumnsSpinnerSourceTables))
                .getSelectedItem());
    }

    @Test
    public void setVersion() throws Exception {
        // without android_metadata in the file, the app adds it after a, so a comes first
        open("drop table android_metadata", "create table a(x text)", "insert into a values('w'), ('x')");
        longPress(G.textViewDatabaseVersion, R.id.menuSetVersion);
        G.g3EditText.setText("7");
        press(R.id.menuCancel);
        confirm();
        assertEquals("successfully changed database version", toast());
        assertEquals("7", q("pragma user_version"));
        assertEquals("7", G.textViewDatabaseVersion.getText().toString());
        G.imageViewNext.performClick(); // browsing goes on in the first table
        assertEquals("x", text(0));

        // An empty version is rejected. The message quotes the empty value as "", and G.actionId
        // is left at -1.
        longPress(G.textViewDatabaseVersion, R.id.menuSetVersion);
        G.g3EditText.setText("");
        press(R.id.menuCancel);
        confirm();
        assertTrue(message(G.messageDialog).contains("\"\""));
        assertEquals(-1, G.actionId);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void commandPrompt() throws Exception {
        open("drop table android_metadata", "create table a(x text)");
        // The item with id menuCopyColumns opens the command prompt, where each run adds one
        // result row in order.
        select(R.id.menuCopyColumns);
        Dialog d = latestDialog();
        type(d, R.id.commandPromptEditTextCommandBox, "insert into a values('z')");
        click(d, R.id.commandPromptButtonExecute);
        type(d, R.id.commandPromptEditTextCommandBox, "insert into missing values(1)");
        click(d, R.id.commandPromptButtonExecute);
        ViewGroup results = d.findViewById(R.id.commandPromptLinearLayoutResultParent);
        assertEquals("Done", result(results, 0));
        String failed = result(results, 1);
        // A failure reads "failed: " followed by SQLite's own message. The good insert is in the
        // file either way.
        assertTrue(failed, failed.startsWith("failed: ") && failed.contains("no such table: missing"));
        assertEquals("z", q("select * from a"));
        // the results scroll within a third of the screen, which heightPixels gives in pixels
        results.addView(new View(ui), new ViewGroup.LayoutParams(1, 2 * G.displayMetrics.heightPixels));
        View scroll = (View) results.getParent();
        // A height spec of 0 is UNSPECIFIED, so only the scroll view's own cap limits its measured
        // height.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
        assertEquals(G.displayMetrics.heightPixels / 3, scroll.getMeasuredHeight());
        press((AlertDialog) d, AlertDialog.BUTTON_NEUTRAL); // Done shows the first table again
        assertEquals("z", text(0));
    }

    private static String result(ViewGroup results, int i) {
        // This reads the text of the result row at position i, counting from the first command
        // run.
        return ((TextView) results.getChildAt(i).findViewById(R.id.commandResultTextViewResult)).getText().toString();
    }

    @Test
    public void savedAndAddedValuesAreQuotedByColumnType() throws Exception {
        // The columns cover text-like types, an integer, a text column with a default, and one
        // with no type.
        open("create table v(t text, s varchar(9), n integer, d text default 'dflt', c character(2), u)",
                "insert into v values('a', 'b', 1, 'c', 'e', 'f')");
        show("v");
        field(0).setText("it's");
        field(1).setText("o'k");
        // This goes into an integer column unquoted, so SQLite evaluates it and stores 5.
        field(2).setText("2+3");
        field(3).setText("");
        field(4).setText("g");
        field(5).setText("h");
        press(R.id.menuCancel);
        confirm();
        select(R.id.menuDeleteTable);
        press(R.id.menuAdd);
        Dialog add = latestDialog();
        // In the added row, d is left empty and so is left out, which lets its default 'dflt' fill
        // it. s, also empty, has no default and stays null.
        typeRow(add, "x'y", "", "7", "", "i", "8");
        click(add, R.id.uiAddRowTextViewSave);
        confirm();
        // text types are quoted with ' doubled, others go in as typed, as do numbers with no
        // type; an empty field saves null and is left out of an added row
        assertEquals("it's|o'k|5|null|g|h|text;x'y|null|7|dflt|i|8|integer", q("select *, typeof(u) from v"));
    }

    /** SqlTrimmer on the columns named, dropping the flagged ones. */
    private static String trim(String columns, String sql, boolean... drop) {
        // SqlTrimmer reads these fields. G.selections runs parallel to G.columnNames, and true
        // marks a column to drop.
        G.tableSql = sql;
        G.columnNames.clear();
        // Names are split on single spaces, so column names passed here cannot contain a space.
        G.columnNames.addAll(Arrays.asList(columns.split(" ")));
        G.selections.clear();
        for (boolean d : drop)
            G.selections.add(d);
        return SqlTrimmer.trimSelectedColumnsFromTableSql();
    }

    @Test
    public void sqlTrimmerKeepsTheConstraintsOfKeptColumns() {
        // A composite constraint keeps only its kept columns. A constraint whose columns are all
        // dropped, like PRIMARY KEY(a, b), goes entirely.
        assertEquals("CREATE TABLE t(a INT, c TEXT, PRIMARY KEY(a))",
                trim("a b c", "CREATE TABLE t(a INT, b INT, c TEXT, PRIMARY KEY(a, b))", false, true, false));
        assertEquals("CREATE TABLE t(c TEXT, UNIQUE(c))",
                trim("a b c", "CREATE TABLE t(a INT, b INT, c TEXT, PRIMARY KEY(a, b), UNIQUE(b, c))", true, true, false));
        // Both column lists of a foreign key shrink in step: (a, b) and (x, y) become (a) and (x).
        assertEquals("CREATE TABLE t(a INT, c INT, FOREIGN KEY(a) REFERENCES p(x))",
                trim("a b c", "CREATE TABLE t(a INT, b INT, c INT, FOREIGN KEY(a, b) REFERENCES p(x, y))", false, true, false));
        assertEquals("CREATE TABLE t(a INT, c INT, UNIQUE(a, c))",
                trim("a b c", "CREATE TABLE t(a INT, b INT, c INT, FOREIGN KEY(b) REFERENCES p(y), UNIQUE(a, c))", false, true, false));
        assertEquals("CREATE TABLE t(pid INT, FOREIGN KEY(pid) REFERENCES p(x))",
                trim("id pid", "CREATE TABLE t(id INT, pid INT, FOREIGN KEY(pid) REFERENCES p(x))", true, false));
        // A type with parentheses, VARCHAR(10), goes with its column and leaves no stray text.
        assertEquals("CREATE TABLE t(a INT, b INT)", trim("a b c", "CREATE TABLE t(a INT, b INT, c VARCHAR(10))", false, false, true));
    }

    @Test
    public void whereClauseUsesRowidElseThePrimaryKey() {
        // create(null) gives an in-memory database, so this test touches no file.
        SQLiteDatabase d = SQLiteDatabase.create(null);
        d.execSQL("create table p(k text, n integer, r real, z text)");
        d.execSQL("insert into p values('O''Brien', 5, 1.5, null)");
        // With rowid as the first cursor column and G.cursorContainsRowId set, the clause uses the
        // rowid alone.
        G.cursor = d.rawQuery("select rowid, * from p", null);
        G.cursor.moveToFirst();
        G.cursorContainsRowId = true;
        assertEquals("rowid=1", G.getWhereClause());
        G.cursor.close();

        G.cursor = d.rawQuery("select * from p", null);
        G.cursor.moveToFirst();
        // Without a rowid, each key column becomes a double-quoted name. Text is quoted with its
        // quote doubled, numbers are bare, and a null becomes "is null", all joined by AND.
        G.cursorContainsRowId = false;
        G.columnNames.clear();
        G.columnNames.addAll(Arrays.asList("k", "n", "r", "z"));
        G.pKeyColumns.clear();
        G.pKeyColumns.addAll(Arrays.asList(0, 1, 2, 3));
        assertEquals("\"k\"='O''Brien' AND \"n\"=5 AND \"r\"=1.5 AND \"z\" is null", G.getWhereClause());
        // With no key columns there is nothing to match on, so the clause is "".
        G.pKeyColumns.clear();
        assertEquals("", G.getWhereClause());
        G.cursor.close();
        d.close();
    }
}
