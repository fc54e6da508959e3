/*
 * Robolectric tests covering opening, creating and attaching databases, backup failures met while
 * saving from the command prompt, and database searches by folder, storage area and application.
 * They also cover writing a blob to a file. Each test starts with startEditor, reaches a feature
 * through menu items and pickInFileBrowser, and then reads the results from UI state:
 * G.databasesAdapter, G.tablesAdapter, the row's field views and the action bar subtitle. Database
 * files are written under storage() by database(), and value() reads them back from disk,
 * separately from the editor's connection.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabasesTest extends JobsTestBase {

    /**
     * items holds one row with a text name and two blobs, photo x'00ff10' and icon x'aa'; owners
     * is left empty.
     */
    private static File shop() {
        return database(storage(), "shop.db", "create table items(name text, photo blob, icon blob)",
                "insert into items values('pen', x'00ff10', x'aa')", "create table owners(name text)");
    }

    /** Checks the item is enabled as onPrepareOptionsMenu leaves it, then selects it. */
    private void choose(int itemId) {
        // onPrepareOptionsMenu sets each item's enabled state, so it runs before the check.
        ui.onPrepareOptionsMenu(G.menu);
        assertTrue(G.menu.findItem(itemId).isEnabled());
        select(itemId);
    }

    private void open(File file) {
        // In these tests menuSearchDatabase is the item whose file browser result gets opened as a
        // database.
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuSearchDatabase);
        pickInFileBrowser(file.getPath());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static List<String> tables() {
        List<String> names = new ArrayList<String>();
        // Labels come from the views the adapter builds, so they match what the table picker
        // shows.
        for (int i = 0; i < G.tablesAdapter.getCount(); i++)
            names.add(text(G.tablesAdapter.getView(i, null, null)));
        return names;
    }

    private static String field(int column) {
        // The text of one column's field in the current row, where column 0 is the first column.
        return text(G.linearLayoutRowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField));
    }

    private static ListView resultList() {
        return (ListView) latestDialog().findViewById(R.id.searchResulListViewDatabases);
    }

    private static List<String> results() {
        ListView list = resultList();
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            paths.add((String) list.getAdapter().getItem(i));
        // The count label has to agree with the list's size.
        assertEquals(String.valueOf(paths.size()),
                text(latestDialog().findViewById(R.id.searchResultTextViewDatabaseCount)));
        return paths;
    }

    private static void tap(ListView list, int position) {
        // performItemClick needs a view, so one is built from the adapter at that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    @Test
    public void openShowsThePickedDatabase() throws Exception {
        File shop = shop();
        startEditor();
        open(database(storage(), "other.db", "create table z(q)", "insert into z values(5)"));
        assertEquals("5", field(0));
        open(shop); // replaces the first one, rows included

        // The editor works on a copy named g3TempDatabase1 in the backups directory, while the
        // subtitle shows the picked file.
        assertEquals(new File(G.g3BackupsDirectory, "g3TempDatabase1").getPath(), G.database.getPath());
        assertEquals(shop.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals("main(shop)", text(G.databasesAdapter.getView(0, null, null)));
        // android_metadata is listed after the file's own tables.
        assertEquals("[items, owners, android_metadata]", tables().toString());
        assertEquals("items", G.tables[G.currentTableIndex]);
        assertEquals("pen", field(0));
        // Column 1 is photo, a blob, so its blob layout is visible.
        assertEquals(View.VISIBLE, G.linearLayoutRowParent.getChildAt(1)
                .findViewById(R.id.columnFieldLinearLayoutBlob).getVisibility());
    }

    @Test
    public void aFileThatIsNoDatabaseLeavesTheScreenAsItWas() throws Exception {
        File shop = shop();
        File notes = new File(storage(), "notes.txt");
        // The text begins like an SQLite header but is not one.
        Files.write(notes.toPath(), "SQLite format 2 and more".getBytes());
        startEditor();
        open(shop);
        open(notes);

        // A failed open keeps the earlier file, its subtitle and its row.
        assertEquals("file is not an sqlite database", ShadowToast.getTextOfLatestToast());
        assertEquals(shop.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals(shop, G.selectedFile);
        assertEquals("pen", field(0));
    }

    @Test
    public void createMakesAnEmptyDatabaseAndOpensIt() throws Exception {
        startEditor();
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuLastSearchResult);
        // The relative name is resolved in the browser's starting folder, external storage, so the
        // file is created at storage()/fresh.db.
        pickInFileBrowser("fresh.db");

        File fresh = new File(storage(), "fresh.db");
        assertTrue(G.fileIsValidDatabase(fresh.getPath()));
        assertEquals(fresh.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals("main(fresh)", text(G.databasesAdapter.getView(0, null, null)));
        // A new database holds only android_metadata.
        assertEquals("[android_metadata]", tables().toString());
    }

    /** The first value the query finds in the database file. */
    private static String value(File database, String sql) {
        // Opened read-only and closed again, so this check does not hold the file open.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String value = DatabaseUtils.stringForQuery(file, sql, null);
        file.close();
        return value;
    }

    @Test
    public void aFileTheAppIsLaunchedWithOpens() throws Exception {
        File shop = shop();
        serveUpdatePage(1);
        // The file arrives as the launch intent's data, as when another app opens it.
        ui = Robolectric.buildActivity(UI.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(shop))).setup().get();
        // startEditor is not used here, so loading is resumed by hand, as an allowed licence would
        // do.
        UI.continueLoading();
        idle();
        assertEquals(shop.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals("pen", field(0));
    }

    @Test
    public void attachAddsTheDatabaseUnderTheProposedAlias() throws Exception {
        // main has a table of the same name, which the saves must leave alone
        File shop = database(storage(), "depot.db", "create table parts(id integer)", "insert into parts values(1)");
        File stock = database(new File(storage(), "more"), "stock.v2.db", "create table parts(id integer)",
                "insert into parts values(7)");
        startEditor();
        open(shop);
        choose(R.id.menuTableSql);
        pickInFileBrowser(stock.getPath());

        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText alias = (EditText) dialog.findViewById(R.id.edittextAlertDialogEditText);
        // The alias proposed for stock.v2.db is "stock", the part of the name before its first
        // dot.
        assertEquals("stock", alias.getText().toString());
        // Clicking this text view accepts the alias.
        dialog.findViewById(R.id.edittextAlertDialogTextView2).performClick();
        idle();

        assertEquals(2, G.databasesAdapter.getCount());
        assertEquals("stock", text(G.databasesAdapter.getView(1, null, null)));
        // The attached database becomes the selected one, showing its single table and row.
        assertEquals(1, G.spinnerDatabases.getSelectedItemPosition());
        assertEquals("[parts]", tables().toString());
        assertEquals("parts", G.tables[G.currentTableIndex]);
        assertEquals("7", field(0));

        for (String id : new String[] {"8", "9"}) { // each save reaches the attached file
            ((TextView) G.linearLayoutRowParent.getChildAt(0).findViewById(R.id.columnFieldEditTextField)).setText(id);
            press(R.id.menuCancel);
            confirm();
            // Each saved value reaches stock.v2.db, while depot.db's parts keeps 1.
            assertEquals(id, value(stock, "select id from parts"));
            assertEquals("1", value(shop, "select id from parts"));
        }
    }

    /** Runs the command in the prompt, then answers each backup failure: proceed (true) or cancel. */
    private static void execute(AlertDialog prompt, String command, boolean... proceed) {
        ((EditText) prompt.findViewById(R.id.commandPromptEditTextCommandBox)).setText(command);
        prompt.findViewById(R.id.commandPromptButtonExecute).performClick();
        idle();
        for (boolean answer : proceed) {
            // Each answer must find a fresh "Failed to backup" dialog that is still open.
            AlertDialog asked = (AlertDialog) latestDialog();
            assertTrue(shadowOf(asked).getMessage().toString().startsWith("Failed to backup"));
            assertTrue(asked.isShowing());
            asked.getButton(answer ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    @Test
    public void aFailedBackupAsksThenSavesOrDropsThatDatabasesChanges() throws Exception {
        File shop = shop();
        File a = database(storage(), "a.db", "create table ta(x)", "insert into ta values(1)");
        File b = database(storage(), "b.db", "create table tb(x)", "insert into tb values(1)");
        startEditor();
        open(shop);
        for (File file : new File[] {a, b}) {
            choose(R.id.menuTableSql);
            pickInFileBrowser(file.getPath());
            // The proposed aliases are accepted, so main, a and b are open.
            latestDialog().findViewById(R.id.edittextAlertDialogTextView2).performClick();
            idle();
        }
        G.g3BackupsDirectory = shop; // a file: no backup can be written in it
        // menuCopyColumns opens the command prompt in these tests.
        select(R.id.menuCopyColumns);
        AlertDialog prompt = (AlertDialog) latestDialog();
        ViewGroup results = prompt.findViewById(R.id.commandPromptLinearLayoutResultParent);

        execute(prompt, "update b.tb set x = 2", true, true, true); // the save goes on to every database
        assertEquals("2", value(b, "select x from tb"));
        // Going on for the first failure and cancelling at the second means a's change is not
        // saved.
        execute(prompt, "update a.ta set x = 3", true, false);
        assertEquals("Failed to save changes", text(results.getChildAt(results.getChildCount() - 1)
                .findViewById(R.id.commandResultTextViewResult)));
        // The open connection shows 1 again, so the cancelled change was dropped rather than left
        // pending.
        assertEquals("1", DatabaseUtils.stringForQuery(G.database, "select x from a.ta", null));

        Files.write(a.toPath(), "no database".getBytes()); // a can no longer be attached
        // Cancelling reopens main and attaches only what still attaches, so a is gone, and b keeps
        // the 2 saved earlier.
        execute(prompt, "update b.tb set x = 4", false); // main is reopened, b attached again
        assertEquals("[main, b]", G.databaseAliases.toString());
        assertEquals("2", DatabaseUtils.stringForQuery(G.database, "select x from b.tb", null));
    }

    @Test
    public void aNumericAliasOrAFileThatIsNoDatabaseAttachesNothing() throws Exception {
        File shop = shop();
        startEditor();
        open(shop);
        choose(R.id.menuTableSql);
        pickInFileBrowser(shop.getPath());

        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.edittextAlertDialogEditText)).setText("123");
        dialog.findViewById(R.id.edittextAlertDialogTextView2).performClick();
        idle();

        assertEquals("invalid alias", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, G.databasesAdapter.getCount());
        assertEquals(1, G.database.rawQuery("pragma database_list", null).getCount());

        File notes = new File(storage(), "notes.txt");
        Files.write(notes.toPath(), "plain text, no database".getBytes());
        choose(R.id.menuTableSql);
        pickInFileBrowser(notes.getPath());
        latestDialog().findViewById(R.id.edittextAlertDialogTextView2).performClick();
        idle();
        // A text file fails when attached, and the failure is reported through error().
        assertTrue(error().startsWith("failed to attach database"));
        assertEquals(1, G.databasesAdapter.getCount()); // and the open database stays as it was
        assertEquals("1", DatabaseUtils.stringForQuery(G.database, "select count(*) from items", null));
    }

    @Test
    public void aBrowsedFolderIsSearchedAndAResultOpens() throws Exception {
        File folder = new File(storage(), "found");
        File a = database(folder, "a.db", "create table t(x)");
        File b = database(new File(folder, "deep"), "b.sqlite", "create table u(y)");
        Files.write(new File(folder, "c.txt").toPath(), "text".getBytes());
        startEditor();
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuSearchDatabase);
        pickInFileBrowser(folder.getPath());

        List<String> found = results();
        // Both databases are found, including b.sqlite in a subfolder, while c.txt is not.
        assertEquals(2, found.size());
        assertTrue(found.contains(a.getAbsolutePath()) && found.contains(b.getAbsolutePath()));
        // Tapping a result opens that database.
        tap(resultList(), found.indexOf(b.getAbsolutePath()));
        assertEquals(b.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals("u", tables().get(0));

        // "last search result" shows the same list again
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuSearchByApplication);
        assertEquals(found, results());
    }

    @Test
    public void aSearchWhereTheListingFailsEndsWithNoResults() throws Exception {
        File file = database(storage(), "lone.db", "create table t(x)");
        startEditor();
        G.searchDatabaseManager.startSearchIn(file); // a file lists as null, as an unreadable folder does
        // idle lets the search post its result list.
        idle();
        assertTrue(results().isEmpty());
    }

    @Test
    public void theStorageItemsSearchTheStorageFolders() throws Exception {
        startEditor();
        File internal = database(G.internalStorage, "storage-internal.db", "create table t(x)");
        File external = database(G.externalStorage, "storage-external.db", "create table t(x)");
        try {
            choose(R.id.uiTextViewNoOpenDatabase);
            choose(R.id.menuSearchByBrowsing);
            // menuSearchByBrowsing searches G.internalStorage, and menuSearchInternalStorage
            // searches G.externalStorage only, as these asserts show.
            assertTrue(results().contains(internal.getAbsolutePath()));
            choose(R.id.uiTextViewNoOpenDatabase);
            choose(R.id.menuSearchInternalStorage);
            assertTrue(results().contains(external.getAbsolutePath()));
            assertFalse(results().contains(internal.getAbsolutePath()));
        } finally {
            // Removed in finally, so the files go even if an assert fails.
            internal.delete();
            external.delete();
        }

        G.internalStorage = null;
        G.externalStorage = null;
        select(R.id.uiTextViewNoOpenDatabase);
        // With both storage folders null, the two storage items are disabled.
        assertFalse(G.menu.findItem(R.id.menuSearchByBrowsing).isEnabled());
        assertFalse(G.menu.findItem(R.id.menuSearchInternalStorage).isEnabled());
    }

    @Test
    public void searchByApplicationSearchesTheAppsDataFolder() throws Exception {
        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        // Robolectric's data folder lies under target, so the test database is written inside the
        // build folder.
        assertTrue(dataDir.getAbsolutePath().startsWith(new File("target").getAbsolutePath()));
        File app = database(new File(dataDir, "databases"), "app.db", "create table t(x)");
        startEditor();
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuSearchExternalStorage);

        // The application list is the first child of the dialog's custom view.
        ListView apps = (ListView) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (ui.getPackageName().equals(((TextView) apps.getAdapter().getView(i, null, apps)
                    .findViewById(R.id.appDetailsTextViewPackageName)).getHint().toString()))
                position = i;
        // position stays -1 if this package is missing from the list.
        tap(apps, position);
        // Searching an application looks in its data folder, including the databases subfolder.
        assertTrue(results().contains(app.getAbsolutePath()));
    }

    @Test
    public void saveAsWritesTheBlobsBytes() throws Exception {
        File shop = shop();
        startEditor();
        open(shop);
        // Tapping the photo field's text opens the blob popup, and popupMenuCopyBlob leads to the
        // file browser.
        G.linearLayoutRowParent.getChildAt(1).findViewById(R.id.columnFieldTextViewField).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popupMenuCopyBlob, 0);
        pickInFileBrowser("photo.bin");

        // The written file holds exactly the photo blob's bytes.
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x10},
                Files.readAllBytes(new File(storage(), "photo.bin").toPath()));
    }
}
