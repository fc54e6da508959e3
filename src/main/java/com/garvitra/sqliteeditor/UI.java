/*
 * Runs the editor's single activity and its start-up, menus and file-picker results. onCreate
 * initialises the shared static state in G and makes sure the info database exists;
 * continueLoading then requests root, prepares the backups database and temp file, and installs
 * the main layout. Picker results come back through onActivityResult, which sends directories to
 * the search manager and routes files by request code. Opening a database copies the file into a
 * temp file in the backups directory, and displayDatabaseContents then shows the table area.
 * G.actionId holds the pending operation, with -1 meaning none, and onPrepareOptionsMenu disables
 * several items while one is pending.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import unnamed.LogCatBroadcaster;

public class UI extends Activity implements View.OnLayoutChangeListener {

	/**
	 * Finishes start-up from static code through G. The root result picks a toast: 0 means root, 1
	 * denied, 2 not rooted, and any other value shows nothing. The doBackup preference is set to
	 * true only when absent. The content view is installed last, so a failure to create the temp
	 * file returns with no layout set.
	 */
	static void continueLoading() {
		G.log("requesting root");

		int rootRequestResult = G.runtimeExecutor.requestRootAccess();
		G.log("Root result ", rootRequestResult);

		switch (rootRequestResult) {
		case 0:
			G.toast("Running as root");
			break;
		case 1:
			G.toast("Root access denied. Will run in ordinary user mode");
			break;
		case 2:
			G.toast("Device is not rooted. Will run in ordinary user mode");
			break;
		}

		if (!G.prefs.contains("doBackup"))
			G.prefs.edit().putBoolean("doBackup", true).commit();

		assertBackupsInfoDatabaseExists();

		try {
			G.g3TempDatabaseFile.createNewFile();
		} catch (IOException ioe) {
			G.toast("failed to create temp file");
			return;
		}

		// The cast holds only when G.context is this activity; onLayoutChange then tracks the
		// parent's height to detect the soft keyboard.
		G.uiRelativeLayoutParent.addOnLayoutChangeListener((View.OnLayoutChangeListener) G.context);

		G.activity.setContentView(G.uiRelativeLayoutParent);
	}

	/**
	 * After delay milliseconds, KillProcessRunnable closes the databases and kills the process.
	 */
	static void destroyDelayed(long delay) {
		G.handler.postDelayed(new KillProcessRunnable(), delay);
	}

	/**
	 * The backups database stays open in G.backupsDatabase after this returns; only the lookup
	 * cursor is closed. filePath and backupPath are both unique, so one file maps to one backup.
	 */
	private static void assertBackupsInfoDatabaseExists() {
		// creates the backupsInfo table if it does not exist yet
		G.backupsDatabase = SQLiteDatabase.openOrCreateDatabase(G.g3BackupsInfoDatabase.getAbsolutePath(), null);
		G.backupsCursor = G.backupsDatabase
				.rawQuery("select * from sqlite_master where name='backupsInfo' and type='table';", null);
		if (G.backupsCursor.getCount() == 0) {
			G.backupsDatabase
					.execSQL("create table backupsInfo(filePath text not null unique, backupPath text not null unique"
							+ ", filePermission text not null, fileOwner text not null, fileGroup text not null, lastModified text not null);");
		}
		G.backupsCursor.close();
	}

	/**
	 * Creates the backups directory before opening the info database. Only when the info table is
	 * missing does it create the table and seed three name/value rows.
	 */
	private void assertInfoDbExists() {
		if (!G.g3BackupsDirectory.isDirectory())
			G.g3BackupsDirectory.mkdirs();

		G.infoDatabase = SQLiteDatabase.openOrCreateDatabase(G.g3InfoDbFile.getAbsolutePath(), null);
		G.infoCursor = G.infoDatabase
				.rawQuery("select name from sqlite_master where type='table' and name='info'", null);
		if (G.infoCursor.getCount() == 0) {
			G.infoDatabase.execSQL("create table info(id integer primary key, name text not null, value text);");
			G.infoDatabase.execSQL("insert into info(name, value) values('lastUpdateDate', '0');");
			G.infoDatabase.execSQL("insert into info(name, value) values('latestVersionCode', '0');");
			G.infoDatabase.execSQL("insert into info(name, value) values('code', '45');");
		}
		G.infoCursor.close();
	}

	/**
	 * Closes the main database and cursor through G's helpers, then the backups cursor and
	 * database, each only when it is non-null.
	 */
	static void closeResources() {
		G.closeDatabaseIfNotNull();
		G.closeCursorIfNotNull();
		if (G.backupsCursor != null)
			G.backupsCursor.close();
		if (G.backupsDatabase != null)
			G.backupsDatabase.close();
	}

	/**
	 * Shows the newly opened database: the path as subtitle, the cancel/save items hidden, the
	 * first database entry selected and the version displayed. The table layout is added and its
	 * long-click listeners set only while it has no parent, so reopening never adds the same view
	 * twice. In the Lite version it is placed above the ad container.
	 */
	static void displayDatabaseContents() {
		String absolutePath = G.selectedFile.getAbsolutePath();
		G.activity.getActionBar().setSubtitle(absolutePath);
		G.toggleCancelSaveMenu(false);
		G.currentDatabaseIndex = 0;
		G.spinnerDatabases.setSelection(0);
		G.databasesAdapter.notifyDataSetChanged();
		G.textViewDatabaseVersion.setText(String.valueOf(G.database.getVersion()));

		if (G.linearLayoutTable.getParent() == null) {
			if (G.isLiteVersion)
				((RelativeLayout.LayoutParams) G.linearLayoutTable.getLayoutParams()).addRule(RelativeLayout.ABOVE,
						R.id.uiAdViewParent);
			G.uiRelativeLayoutParent.addView(G.linearLayoutTable);
			G.spinnerTables.setOnLongClickListener(G.tableManager);
			G.textViewDatabaseVersion.setOnLongClickListener(G.uiManager);
		}

		G.actionId = -1;
	}

	// onClick callback for next row button
	public void nextRow(View v) {
		G.uiManager.displayCurrentTableRow(G.currentRowIndex + 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result clears the pending action and returns.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			G.actionId = -1;
			return;
		}

		// The URI's path is used directly as a file path.
		File file = new File(data.getData().getPath());

		// A directory starts a search whatever the request code, and this branch leaves actionId
		// as it is.
		if (file.isDirectory()) {
			G.searchDatabaseManager.startSearchIn(file);
		} else {
			switch (requestCode) {
			// sqlite database file picked for opening, or the file the app was launched with
			case 0:
			case G.ACTION_OPEN_DATABASE:
				openFileAsDatabaseIfValid(file);
				break;
			// Opening and closing the file creates an empty SQLite database. It is made readable
			// and writable for all users, then goes through the normal open path.
			case G.ACTION_CREATE_DATABASE:
				// create
				SQLiteDatabase
						.openOrCreateDatabase(file, null)
						.close();
				file.setReadable(true, false);
				file.setWritable(true, false);
				openFileAsDatabaseIfValid(file);
				break;

			case G.ACTION_SAVE_BLOB:
				G.uiManager.saveBlobToSelectedFile(file);
				break;

			case G.ACTION_ATTACH_DATABASE:
				G.databaseManager.askUserForAlias(file);
				break;
			}
			G.actionId = -1;
		}
	}

	/**
	 * Works on a copy of the picked file. The file is made readable, then rejected if unreadable
	 * or not SQLite; otherwise it is copied to g3TempDatabase1 in the backups directory and that
	 * copy is opened. restorePermissions runs on each of these paths. It returns false on any
	 * failure, and copy or open failures also remove the table layout.
	 */
	static final boolean openFileAsDatabaseIfValid(File file) {
		boolean openedOk = true;

		G.actionId = -1;

		String selectedFileAbsolutePath = file.getAbsolutePath();
		G.makeReadable(file);

		if (!file.canRead()) {
			G.showErrorDialog("failed to read file");
			openedOk = false;
			G.restorePermissions();
		} else if (!G.fileIsValidDatabase(selectedFileAbsolutePath)) {
			G.toast("file is not an sqlite database");
			openedOk = false;
			G.restorePermissions();
		} else {
			String tempDatabaseFilename = G.g3BackupsDirectory + File.separator + "g3TempDatabase1";

			File tempDatabaseFile = new File(tempDatabaseFilename);

			try {
				// A failure here is ignored and the copy is still attempted.
				tempDatabaseFile.createNewFile();
			} catch (IOException ioe) {
			}

			// Only one temp database is tracked, so the list is reset to this file alone.
			G.tempDatabases.clear();
			G.tempDatabases.add(tempDatabaseFile);
			String tempDatabaseAbsolutePath = tempDatabaseFile.getAbsolutePath();
			boolean fileCopySuccess = G.runtimeExecutor.copyFile(selectedFileAbsolutePath,
					tempDatabaseAbsolutePath);
			G.restorePermissions();
			if (!fileCopySuccess) {
				G.showErrorDialog("error code 1");
				openedOk = false;
				G.uiRelativeLayoutParent.removeView(G.linearLayoutTable);
			} else if (!G.openFirstTempFile()) {
				openedOk = false;
				G.showErrorDialog("error code 2");
				G.uiRelativeLayoutParent.removeView(G.linearLayoutTable);
			} else {
				// On success, the alias and path lists are reset to a single entry: main for the
				// picked file, not the temp copy.
				G.databaseAliases.clear();
				G.databaseAliases.add("main");
				G.databasePaths.clear();
				G.databasePaths.add(file);
				G.selectedFile = file;
				UI.displayDatabaseContents();
			}
		}
		return openedOk;
	}

	@Override
	public void onBackPressed() {
		// Back runs the same handler as the menuAddTable item, which shows the exit dialog instead
		// of leaving directly.
		onOptionsItemSelected(G.menu.findItem(R.id.menuAddTable));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		// G.init(this) fills the static state that the rest of this activity reads, so it has to
		// run before any other use of G.
		new G().init(this);

		if (!G.isLiteVersion)
			customizeActionBar();

		assertInfoDbExists();

		// The version check runs only when init left no pending action.
		if (G.actionId == -1)
			new IsLatestVersionChecker().execute();
	}

	/**
	 * Finds the platform's action bar subtitle view by resource name and turns it into a marquee
	 * that repeats forever. setSelected(true) is needed for the marquee to scroll. Title and
	 * subtitle both use the first entry of G.textSizes.
	 */
	void customizeActionBar() {
		int id = getResources().getIdentifier("action_bar_subtitle", "id", "android");
		TextView actionBarSubtitle = (TextView) getWindow().getDecorView().findViewById(id);

		G.actionBarTitle.setTextSize(G.textSizes[0]);
		actionBarSubtitle.setTextSize(G.textSizes[0]);

		actionBarSubtitle.setText(null);
		actionBarSubtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		actionBarSubtitle.setFocusable(true);
		actionBarSubtitle.setMarqueeRepeatLimit(-1);
		actionBarSubtitle.setSelected(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu, m);
		// These items get the manager objects as their click listeners, so their clicks go to
		// those managers' onMenuItemClick.
		m.findItem(R.id.menuDelete).setOnMenuItemClickListener(G.rowManager);
		m.findItem(R.id.menuDeleteRow).setOnMenuItemClickListener(G.columnManager);
		m.findItem(R.id.menuDeleteColumn).setOnMenuItemClickListener(G.tableManager);
		m.findItem(R.id.menuAdd).setOnMenuItemClickListener(G.rowManager);
		m.findItem(R.id.menuAddRows).setOnMenuItemClickListener(G.columnManager);
		m.findItem(R.id.menuAddColumns).setOnMenuItemClickListener(G.tableManager);
		m.findItem(R.id.menuGroupMisc).setOnMenuItemClickListener(new CopyColumnsManager());
		m.findItem(R.id.menuCommandPrompt).setVisible(
				G.screenSizeCategory == Configuration.SCREENLAYOUT_SIZE_SMALL
						|| G.screenSizeCategory == Configuration.SCREENLAYOUT_SIZE_NORMAL);
		m.findItem(R.id.menuBackupManager).setVisible(G.isLiteVersion);

		// G.menu is stored before the launching intent is fed through onActivityResult as request
		// code 0. A file the app was started with is opened only once the menu exists; an intent
		// without data just clears actionId.
		G.menu = m;
		onActivityResult(0, RESULT_OK, getIntent());
		return super.onCreateOptionsMenu(m);
	}

	/**
	 * Records the parent's height on first layout, then treats any shorter bottom as the soft
	 * keyboard being shown. For example, parentHeight 1800 and bottom 1100 sets softInputShowing
	 * to true.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		// oldBottom is zero if screen is just being initialized
		if (oldBottom == 0)
			G.parentHeight = bottom;
		G.softInputShowing = bottom < G.parentHeight;
	}

	static class KillProcessRunnable implements Runnable {

		public void run() {
			// Resources are closed before the process is killed.
			UI.closeResources();
			android.os.Process.killProcess(android.os.Process.myPid());
			G.activity.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		// True only for sqlite_sequence. The null check short-circuits, so G.tables is indexed
		// only while a database is open.
		boolean isSpecialTable = G.database != null && G.tables[G.currentTableIndex]
				.equals("sqlite_sequence");

		int itemId = mi.getItemId();
		// Group items only set their children's enabled state before the submenu opens.
		if (itemId == R.id.menuGroupDeleteAdd) {
			// Delete also needs at least one row in the cursor.
			G.menu.findItem(R.id.menuDelete).setEnabled(!isSpecialTable && G.cursor.getCount() > 0);
			G.menu.findItem(R.id.menuDeleteRow).setEnabled(!isSpecialTable);
		} else if (itemId == R.id.menuDeleteTable) {
			G.menu.findItem(R.id.menuAdd).setEnabled(!isSpecialTable);
			G.menu.findItem(R.id.menuAddRows).setEnabled(!isSpecialTable);
		} else if (itemId == R.id.uiTextViewNoOpenDatabase) {
			G.menu.findItem(R.id.menuSearchByBrowsing).setEnabled(G.internalStorage != null);
			G.menu.findItem(R.id.menuSearchInternalStorage).setEnabled(G.externalStorage != null);
			G.menu.findItem(R.id.menuSearchByApplication).setEnabled(G.searchDatabaseManager.hasLastResult());
		} else if (itemId == R.id.menuLastSearchResult) {
			// pick a file to create as a new database
			G.actionId = G.ACTION_CREATE_DATABASE;
			startActivityForResult(G.intent, G.actionId);
		} else if (itemId == R.id.menuSearchDatabase) {
			// manually identify file
			G.actionId = G.ACTION_OPEN_DATABASE;
			startActivityForResult(G.intent, G.actionId);
		} else if (itemId == R.id.menuSearchByBrowsing) {
			G.searchDatabaseManager.startSearchIn(G.internalStorage);
		} else if (itemId == R.id.menuSearchInternalStorage) {
			G.searchDatabaseManager.startSearchIn(G.externalStorage);
		} else if (itemId == R.id.menuSearchExternalStorage) {
			// In Lite this returns true at once and skips super.
			if (G.isLiteVersion) {
				G.showErrorDialog("This feature is not available in Lite version");
				return true;
			}
			G.searchDatabaseManager.showInstalledApplications();
		} else if (itemId == R.id.menuSearchByApplication) {
			// display previous search results
			G.searchDatabaseManager.displayDatabasesFound();
		} else if (itemId == R.id.menuGroupCancelSave) {
			// Leaves edit mode. It hides the row selector and editor, returns the table spinner to
			// the first child of the table layout if it was removed, and reloads the current row
			// so the fields show stored values again.
			G.toggleCancelSaveMenu(false);

			G.rowManager.hideSelectorIfShowing();
			G.g3EditText.hideIfShowing();
			if (G.spinnerTables.getParent() == null)
				((LinearLayout) G.linearLayoutTable.getChildAt(0)).addView(G.spinnerTables);
			G.spinnerTables.setEnabled(true);
			G.uiManager.displayTableRow(G.currentTableIndex, G.currentRowIndex);

			G.actionId = -1;
		} else if (itemId == R.id.menuCopyColumns) {
			G.databaseManager.showCommandPrompt();
		} else if (itemId == R.id.menuAttachDatabase) {
			// Created on first use and reused after that.
			if (G.backupManager == null) {
				G.backupManager = new BackupManager();
			}
			G.backupManager.show();
		} else if (itemId == R.id.menuCommandPrompt) {
			G.showMessageDialog("Table sql", G.tableSql, null);
		} else if (itemId == R.id.menuTableSql) {
			// Lite allows main plus one attached database. With two aliases already present, it
			// returns false without opening the picker.
			if (G.isLiteVersion && G.databaseAliases.size() >= 2) {
				G.showErrorDialog("Lite version can only attach 1 database");
				return false;
			}
			G.actionId = G.ACTION_ATTACH_DATABASE;
			startActivityForResult(G.intent, G.actionId);
		} else if (itemId == R.id.menuBackupManager) {
			// Tries the store app first, and falls back to the web page when no activity handles
			// the market URI.
			Intent intent;
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garvitra.sqliteeditor"));
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.garvitra.sqliteeditor"));
				startActivity(intent);
			}
		} else if (itemId == R.id.menuUpgrade) {
			if (G.helpAndAboutDialog == null) {
				G.helpAndAboutDialog = new HelpAndAbout();
			}
			G.helpAndAboutDialog.showHelp();
		} else if (itemId == R.id.menuHelp) {
			if (G.helpAndAboutDialog == null) {
				G.helpAndAboutDialog = new HelpAndAbout();
			}
			G.helpAndAboutDialog.showAbout();
		} else if (itemId == R.id.menuAddTable) {
			G.exitManager.showExitDialog();
		}

		return super.onOptionsItemSelected(mi);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown. While an action is pending (actionId above -1) the listed
		// items are disabled, and the menuCreate group also needs an open database.
		boolean inProgress = G.actionId > -1;
		menu.findItem(R.id.uiTextViewNoOpenDatabase).setEnabled(!inProgress);
		menu.findItem(R.id.menuLastSearchResult).setEnabled(!inProgress);
		menu.setGroupEnabled(R.id.menuCreate, G.database != null && !inProgress);
		menu.findItem(R.id.menuAttachDatabase).setEnabled(!inProgress);
		menu.findItem(R.id.menuUpgrade).setEnabled(!inProgress);
		menu.findItem(R.id.menuHelp).setEnabled(!inProgress);
		return super.onPrepareOptionsMenu(menu);
	}

	// onClick callback for previous row button
	public void previousRow(View v) {
		// The previous button is disabled on the first row; an out-of-range index would clear the
		// current row to -1.
		G.uiManager.displayCurrentTableRow(G.currentRowIndex - 1);
	}
}
