package com.garvitra.sqliteeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabasesTest extends JobsTestBase {

    private static File shop() {
        return database(storage(), "shop.db", "create table items(name text, photo blob, icon blob)",
                "insert into items values('pen', x'00ff10', x'aa')", "create table owners(name text)");
    }

    /** Checks the item is enabled as onPrepareOptionsMenu leaves it, then selects it. */
    private void choose(int itemId) {
        ui.onPrepareOptionsMenu(G.menu);
        assertTrue(G.menu.findItem(itemId).isEnabled());
        select(itemId);
    }

    private void open(File file) {
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuSearchDatabase);
        pickInFileBrowser(file.getPath());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static List<String> tables() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < G.tablesAdapter.getCount(); i++)
            names.add(text(G.tablesAdapter.getView(i, null, null)));
        return names;
    }

    private static String field(int column) {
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
        assertEquals(String.valueOf(paths.size()),
                text(latestDialog().findViewById(R.id.searchResultTextViewDatabaseCount)));
        return paths;
    }

    private static void tap(ListView list, int position) {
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

        assertEquals(new File(G.g3BackupsDirectory, "g3TempDatabase1").getPath(), G.database.getPath());
        assertEquals(shop.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals("main(shop)", text(G.databasesAdapter.getView(0, null, null)));
        assertEquals("[items, owners, android_metadata]", tables().toString());
        assertEquals("items", G.tables[G.currentTableIndex]);
        assertEquals("pen", field(0));
        assertEquals(View.VISIBLE, G.linearLayoutRowParent.getChildAt(1)
                .findViewById(R.id.columnFieldLinearLayoutBlob).getVisibility());
    }

    @Test
    public void aFileThatIsNoDatabaseLeavesTheScreenAsItWas() throws Exception {
        File shop = shop();
        File notes = new File(storage(), "notes.txt");
        Files.write(notes.toPath(), "SQLite format 2 and more".getBytes());
        startEditor();
        open(shop);
        open(notes);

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
        pickInFileBrowser("fresh.db");

        File fresh = new File(storage(), "fresh.db");
        assertTrue(G.fileIsValidDatabase(fresh.getPath()));
        assertEquals(fresh.getAbsolutePath(), ui.getActionBar().getSubtitle());
        assertEquals("main(fresh)", text(G.databasesAdapter.getView(0, null, null)));
        assertEquals("[android_metadata]", tables().toString());
    }

    @Test
    public void attachAddsTheDatabaseUnderTheProposedAlias() throws Exception {
        File shop = shop();
        File stock = database(new File(storage(), "more"), "stock.v2.db", "create table parts(id integer)",
                "insert into parts values(7)");
        startEditor();
        open(shop);
        choose(R.id.menuTableSql);
        pickInFileBrowser(stock.getPath());

        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText alias = (EditText) dialog.findViewById(R.id.edittextAlertDialogEditText);
        assertEquals("stock", alias.getText().toString());
        dialog.findViewById(R.id.edittextAlertDialogTextView2).performClick();
        idle();

        assertEquals(2, G.databasesAdapter.getCount());
        assertEquals("stock", text(G.databasesAdapter.getView(1, null, null)));
        assertEquals(1, G.spinnerDatabases.getSelectedItemPosition());
        assertEquals("[parts]", tables().toString());
        assertEquals("parts", G.tables[G.currentTableIndex]);
        assertEquals("7", field(0));

        for (String id : new String[] {"8", "9"}) { // each save reaches the attached file
            ((TextView) G.linearLayoutRowParent.getChildAt(0).findViewById(R.id.columnFieldEditTextField)).setText(id);
            press(R.id.menuCancel);
            confirm();
            SQLiteDatabase file = SQLiteDatabase.openDatabase(stock.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals(id, DatabaseUtils.stringForQuery(file, "select id from parts", null));
            file.close();
        }
    }

    @Test
    public void aNumericAliasAttachesNothing() throws Exception {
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
        assertEquals(2, found.size());
        assertTrue(found.contains(a.getAbsolutePath()) && found.contains(b.getAbsolutePath()));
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
        idle();
        assertTrue(results().isEmpty());
    }

    @Test
    public void theStorageItemsSearchTheStorageFolders() throws Exception {
        startEditor();
        File internal = database(G.internalStorage, "issue4-internal.db", "create table t(x)");
        File external = database(G.externalStorage, "issue4-external.db", "create table t(x)");
        try {
            choose(R.id.uiTextViewNoOpenDatabase);
            choose(R.id.menuSearchByBrowsing);
            assertTrue(results().contains(internal.getAbsolutePath()));
            choose(R.id.uiTextViewNoOpenDatabase);
            choose(R.id.menuSearchInternalStorage);
            assertTrue(results().contains(external.getAbsolutePath()));
            assertFalse(results().contains(internal.getAbsolutePath()));
        } finally {
            internal.delete();
            external.delete();
        }

        G.internalStorage = null;
        G.externalStorage = null;
        select(R.id.uiTextViewNoOpenDatabase);
        assertFalse(G.menu.findItem(R.id.menuSearchByBrowsing).isEnabled());
        assertFalse(G.menu.findItem(R.id.menuSearchInternalStorage).isEnabled());
    }

    @Test
    public void searchByApplicationSearchesTheAppsDataFolder() throws Exception {
        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        assertTrue(dataDir.getAbsolutePath().startsWith(new File("target").getAbsolutePath()));
        File app = database(new File(dataDir, "databases"), "app.db", "create table t(x)");
        startEditor();
        choose(R.id.uiTextViewNoOpenDatabase);
        choose(R.id.menuSearchExternalStorage);

        ListView apps = (ListView) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (ui.getPackageName().equals(((TextView) apps.getAdapter().getView(i, null, apps)
                    .findViewById(R.id.appDetailsTextViewPackageName)).getHint().toString()))
                position = i;
        tap(apps, position);
        assertTrue(results().contains(app.getAbsolutePath()));
    }

    @Test
    public void saveAsWritesTheBlobsBytes() throws Exception {
        File shop = shop();
        startEditor();
        open(shop);
        G.linearLayoutRowParent.getChildAt(1).findViewById(R.id.columnFieldTextViewField).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popupMenuCopyBlob, 0);
        pickInFileBrowser("photo.bin");

        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x10},
                Files.readAllBytes(new File(storage(), "photo.bin").toPath()));
    }
}
