package com.garvitra.sqliteeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Does the host's part for the tests: starts UI as Android would, with ANDROID_ID set and the
 * update page stand-in answering, and resets the static state G keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected UI ui;
    protected HttpServer updatePage;

    @Before
    public void resetHost() throws Exception {
        // background work runs at once, so results are posted before the looper is idled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0a1b2c3d4e5f");
        G.actionId = -1;
        G.database = null;
        G.selectedFile = null;
        G.backupManager = null;
        G.helpAndAboutDialog = null;
        G.infoDatabase = null;
        G.databaseAliases.clear();
        G.databasePaths.clear();
        G.tempDatabases.clear();
        G.permissions.clear();
        G.errorLog.clear();
        G.selections.clear();
        ReflectionHelpers.setStaticField(IsLatestVersionChecker.class, "nicDialog", null);
        ReflectionHelpers.setStaticField(IsLatestVersionChecker.class, "nuDialog", null);
    }

    @After
    public void stopUpdatePage() {
        if (updatePage != null)
            updatePage.stop(0);
        UI.closeResources();
    }

    /** The update page stand-in answers latestVersionCode on a free loopback port. */
    protected void serveUpdatePage(int latestVersionCode) throws Exception {
        if (updatePage != null)
            updatePage.stop(0);
        // the stand-in sits in the default package, out of reach of an import
        updatePage = (HttpServer) Class.forName("UpdatePageServer").getMethod("start", int.class, int.class)
                .invoke(null, 0, latestVersionCode);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(updatePage.getAddress().getPort()));
    }

    /** Starts UI as the launcher does and lets the update check settle. */
    protected UI startUi() {
        ui = Robolectric.buildActivity(UI.class).setup().get();
        idle();
        return ui;
    }

    /**
     * Starts the app with the stand-in answering the installed version, then goes on as an
     * allowed licence would (the full build stops at the refusal before this).
     */
    protected UI startEditor() throws Exception {
        serveUpdatePage(1);
        startUi();
        if (!G.isLiteVersion)
            UI.continueLoading();
        idle();
        return ui;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean select(int itemId) {
        MenuItem item = G.menu.findItem(itemId);
        ui.onPrepareOptionsMenu(G.menu);
        boolean handled = ui.onOptionsItemSelected(item);
        idle();
        return handled;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Makes a database file in folder, running each statement (no android_metadata table). */
    protected static File database(File folder, String name, String... sql) {
        folder.mkdirs();
        File file = new File(folder, name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for (String s : sql)
            db.execSQL(s);
        db.close();
        return file;
    }

    protected static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Runs the FileBrowser that UI started for a result: the path is typed in its path field
     * and "select" pressed; its result goes back to UI.
     */
    protected void pickInFileBrowser(String path) {
        ShadowActivity.IntentForResult started = shadowOf(ui).getNextStartedActivityForResult();
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, started.intent).setup().get();
        ((android.widget.EditText) browser.findViewById(R.id.fileBrowserEditTextPath)).setText(path);
        browser.findViewById(R.id.fileBrowserButtonSelect).performClick();
        ShadowActivity shadowBrowser = shadowOf(browser);
        shadowOf(ui).receiveResult(started.intent, shadowBrowser.getResultCode(), shadowBrowser.getResultIntent());
        idle();
    }
}
