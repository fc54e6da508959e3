/*
 * Searches a directory tree for SQLite database files and lets the user open or attach one. It can
 * start from a chosen installed app's data directory, picked from a list of installed
 * applications, or from any directory passed to startSearchIn. DatabaseSearcher walks the tree in
 * the background, temporarily changing the mode of unreadable entries through G.runtimeExecutor
 * and recording directory modes in G.permissions for G.restorePermissions. It shows progress in a
 * dialog, then lists the paths collected in databasesPath in a result dialog, whose clicks come
 * back to onItemClick.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves two lists: onItemClick tells the result list from the apps list by view id,
 * and onClick is the Cancel button of the progress dialog.
 */
class SearchDatabaseManager implements OnItemClickListener, OnClickListener {
	private AlertDialog appsDialog;
	private List<ApplicationInfo> appsList;
	private PackageManager packagemanager;
	/**
	 * Filled by the background walk and cleared in onPreExecute; it backs both the result list and
	 * hasLastResult.
	 */
	private List<String> databasesPath = new ArrayList<String>();
	private DatabaseSearcher databaseSearcher;
	private AlertDialog databasesDialog;
	private AlertDialog searchingDialog;
	private int databaseCount;
	private TextView tvSearchingDatabaseCount;
	private TextView tvSearchingCurrentFile;
	/**
	 * Stack of directories still to scan; the walk always takes the last one, so the search is
	 * depth-first.
	 */
	private List<File> dirs = new ArrayList<File>();

	/**
	 * getItem and getItemId return placeholders; the click handler reads appsList by position
	 * instead.
	 */
	class AppsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return appsList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationInfo appInfo;
			// A recycled row is reused as is; only its icon and texts are reset below.
			RelativeLayout appDetails = (RelativeLayout) convertView;

			appInfo = appsList.get(position);
			if (appDetails == null) {
				appDetails = (RelativeLayout) G.layoutInflater.inflate(R.layout.app_details, null);
			}
			ImageView appIcon = (ImageView) appDetails.findViewById(R.id.appDetailsImageViewIcon);
			TextView appLabel = (TextView) appDetails.findViewById(R.id.appDetailsTextViewAppName);
			TextView appPackage = (TextView) appDetails.findViewById(R.id.appDetailsTextViewPackageName);
			appIcon.setImageDrawable(appInfo.loadIcon(packagemanager));
			appLabel.setText(appInfo.loadLabel(packagemanager));
			appPackage.setHint(appInfo.packageName);
			return appDetails;
		}
	}

	final void showInstalledApplications() {
		packagemanager = G.context.getPackageManager();
		// The order of this list is the adapter position that onItemClick uses to find the chosen
		// app.
		appsList = packagemanager.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES);
		ListView appsListView = new ListView(G.context);
		appsListView.setAdapter(new AppsAdapter());
		appsListView.setOnItemClickListener(this);
		AlertDialog.Builder appsDialogBuilder = new AlertDialog.Builder(G.context);
		appsDialogBuilder.setTitle("Search by Applications (for rooted devices)");
		appsDialogBuilder.setView(appsListView);
		appsDialog = appsDialogBuilder.create();
		appsDialog.show();
	}

	void displayDatabasesFound() {
		viewSearchResult = G.layoutInflater.inflate(R.layout.search_result, null);
		ListView searchResulListViewDatabases = (ListView) viewSearchResult.findViewById(R.id.searchResulListViewDatabases);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(G.context, R.layout.textview_medium, databasesPath);
		searchResulListViewDatabases.setAdapter(arrayAdapter);
		searchResulListViewDatabases.setOnItemClickListener(this);
		TextView searchResultTextViewDatabaseCount = (TextView) viewSearchResult.findViewById(R.id.searchResultTextViewDatabaseCount);
		// After a cancel, this count covers only the databases found before the walk stopped.
		searchResultTextViewDatabaseCount.setText("" + databasesPath.size());
		ViewGroup p = (ViewGroup) viewSearchResult.getParent();
		if (p != null) {
			p.removeView(viewSearchResult);
		}
		CustomDialogBuilder databasesDialogBuilder = new CustomDialogBuilder(G.context);
		databasesDialogBuilder.setView(viewSearchResult);
		databasesDialogBuilder.setTitle("Search Result");
		databasesDialog = databasesDialogBuilder.create();
		databasesDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the pending action, the same value onClick sets when a search is
				// cancelled.
				G.actionId = -1;
			}
		});
		databasesDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The apps ListView is built in code without this id, so every other click is treated as
		// an app choice.
		if (parent.getId() == R.id.searchResulListViewDatabases) {
			TextView textView = (TextView) view;
			String path = textView.getText().toString();
			File f = new File(path);
			// When an attach action is pending, the chosen file is handed over for an alias
			// instead of being opened.
			if (G.actionId == G.ACTION_ATTACH_DATABASE) {
				G.databaseManager.askUserForAlias(f);
			} else {
				UI.openFileAsDatabaseIfValid(f);
			}
			databasesDialog.dismiss();
			// Closing the apps dialog as well means that picking a result ends the whole search
			// flow.
			if (appsDialog != null && appsDialog.isShowing()) {
				appsDialog.dismiss();
			}
		} else {
			ApplicationInfo appInfo;
			appInfo = appsList.get(position);
			String dataDir = appInfo.dataDir;
			if (dataDir != null) {
				startSearchIn(new File(dataDir));
			} else {
				G.toast("no data directory for this app ");
			}
		}
	}

	void startSearchIn(File directory) {
		databaseSearcher = new DatabaseSearcher();
		// A fresh task is created on every call because an AsyncTask can be executed only once.
		databaseSearcher.execute(directory);
	}

	boolean hasLastResult() {
		return databasesPath.size() > 0;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The walk checks isCancelled before each entry, so it stops soon after this, and
		// onCancelled then shows what was found so far.
		databaseSearcher.cancel(true);
		G.actionId = -1;
	}

	class DatabaseSearcher extends AsyncTask<File, String, Boolean> {
		/**
		 * Pushes readable subdirectories onto dirs and records files that pass the database check.
		 * An unreadable entry is opened with mode 777 first; if its mode can't be read or changed,
		 * it is skipped.
		 */
		void analyzeSubfiles(File directory) {
			File[] subfiles = directory.listFiles();
			// A directory whose listing fails gives null and is skipped.
			for (int i = 0; subfiles != null && i < subfiles.length; i++) {
				if (isCancelled()) {
					break;
				}
				File file = subfiles[i];
				String absolutePath = file.getAbsolutePath();
				String filePermission = null;
				if (file.canRead() == false) {
					filePermission = G.runtimeExecutor.getFilePermission(absolutePath);
					if (filePermission != null) {
						if (G.runtimeExecutor.changeFilePermission(absolutePath, "777") == false) {
							continue;
						}
					} else {
						continue;
					}
				}
				publishProgress(absolutePath);
				if (file.isDirectory()) {
					dirs.add(file);
					// The old mode of each directory opened above is kept in G.permissions so
					// restorePermissions can put it back after the search.
					if (filePermission != null) {
						G.permissions.add(new String[] { absolutePath, filePermission });
					}
				} else {
					if (file.length() > 0 && G.fileIsValidDatabase(absolutePath)) {
						// A null progress value means "one more database" to onProgressUpdate;
						// real paths are never null.
						publishProgress((String) null);
						databasesPath.add(absolutePath);
					}
					// A file opened above has its old mode restored at once, unlike directories,
					// which wait for restorePermissions.
					if (filePermission != null) {
						G.runtimeExecutor.changeFilePermission(absolutePath, filePermission);
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(File... params) {
			// Only the first directory passed to execute is searched.
			File directory = params[0];
			dirs.add(directory);
			G.makeReadable(directory);
			if (directory.canRead()) {
				while (true) {
					// the list grows while subdirectories are analyzed
					int lastIndex = dirs.size() - 1;
					if (lastIndex == -1) {
						break;
					}
					if (isCancelled()) {
						break;
					}
					directory = dirs.get(lastIndex);
					dirs.remove(lastIndex);
					analyzeSubfiles(directory);
				}
			} else {
				// With an unreadable root nothing is scanned; onPostExecute still runs and shows
				// the empty list cleared in onPreExecute.
				G.restorePermissions();
			}
			return true;
		}

		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);
			// onCancelled runs instead of onPostExecute, so it must close the progress dialog,
			// show the result and restore modes itself.
			searchingDialog.dismiss();
			displayDatabasesFound();

			G.restorePermissions();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			G.restorePermissions();
			searchingDialog.dismiss();
			displayDatabasesFound();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			databaseCount = 0;
			View searchingResult = G.layoutInflater.inflate(R.layout.search_in_progress, null);
			tvSearchingDatabaseCount = (TextView) searchingResult.findViewById(R.id.searchInProgressDatabaseCount);
			tvSearchingCurrentFile = (TextView) searchingResult.findViewById(R.id.searchInProgressCurrentFile);
			CustomDialogBuilder searchingDialogBuilder = new CustomDialogBuilder(G.context);
			// Back and outside taps are ignored, so the Cancel button, routed to onClick, is the
			// only way to stop the search.
			searchingDialogBuilder.setCancelable(false);
			searchingDialogBuilder.setView(searchingResult);
			searchingDialogBuilder.setNeutralButton("Cancel", G.searchDatabaseManager);
			searchingDialogBuilder.setTitle("Search in progress...");
			searchingDialog = searchingDialogBuilder.create();
			tvSearchingDatabaseCount.setText("" + databaseCount);
			tvSearchingCurrentFile.setText("");
			searchingDialog.show();
			// onPreExecute runs on the UI thread before doInBackground, so the previous result and
			// stack are empty before the walk begins.
			databasesPath.clear();
			dirs.clear();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String string = values[0];
			if (string != null) {
				tvSearchingCurrentFile.setText(string);
			} else {
				// Each null value counts one database; a path only updates the current-file text.
				databaseCount++;
			}
			tvSearchingDatabaseCount.setText("" + databaseCount);
			super.onProgressUpdate(values);
		}
	}

	private View viewSearchResult;
}
