/*
 * Compares the installed versionCode with a latest version code cached in the info table, and
 * fetches a web page only when the cache shows nothing newer and the last check is over 24 hours
 * old. onPreExecute reads the installed version and shows a progress dialog, doInBackground reads
 * or refreshes the cache and returns one of three status codes, and onPostExecute acts on that
 * code. The dialogs and installed version are static, so a retry started from the no-connection
 * dialog reuses and hides the same dialogs.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.jsoup.Jsoup;

class IsLatestVersionChecker extends AsyncTask<Void, Void, Integer> {
	static final int STATUS_UPDATED = 0;
	static final int STATUS_NO_CONNECTION = 1;
	static final int STATUS_OUTDATED = 2;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; a check expires only when strictly more than this has
	 * passed since lastUpdateDate.
	 */
	private static final int UPDATE_INTERVAL = 24 * 60 * 60 * 1000;

	private static ProgressDialog dialog;
	/**
	 * Static, so a failed package lookup keeps the previous run's value, or 0 on the first run,
	 * which makes any positive cached or online version count as newer.
	 */
	private static int installedVersion = 0;
	private final View.OnClickListener nicdListener = new NoInternetConnectionDialogListener();
	private final View.OnClickListener needUpdateDialogListener = new NeedUpdateDialogListener();
	private static AlertDialog nicDialog;
	private static AlertDialog nuDialog;

	public IsLatestVersionChecker() {
	}

	@Override
	protected void onPreExecute() {
		try {
			installedVersion = G.context.getPackageManager().getPackageInfo(
					G.context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		// Not cancelable, so it stays up until an onPostExecute branch dismisses it or hands it to
		// G3LicenseChecker.
		dialog = ProgressDialog
				.show(G.context, null,
						"Checking for update. Please wait..", true, false);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		try {
			switch (result) {
			case STATUS_UPDATED:
				//dismiss no internet dialog in case is showing. 
				//the only way to be here after showing that dialog is user pushed retry button
				if(nicDialog!=null)if(nicDialog.isShowing())nicDialog.hide(); 
				//or at least minimizing the app, then re-open
				if(nuDialog!=null)if(nuDialog.isShowing())nuDialog.hide(); 	
				// If no row matches and this is not the lite build, the license check runs and
				// receives the still-showing progress dialog instead of it being dismissed here.
				Cursor c = G.infoDatabase.rawQuery("select * from info where name='code' and value='543545';", null);
				if (!G.isLiteVersion && c.getCount() == 0) {
					new G3LicenseChecker(dialog).checkLicense();
				}else{
					G.infoDatabase.close();
					dialog.dismiss();
					UI.continueLoading();
				}
				c.close(); 
				break;
			case STATUS_NO_CONNECTION:
				// The alert is shown before the progress dialog is dismissed.
				showNoInternetConnectionDialog();
				dialog.dismiss();
				break;
			case STATUS_OUTDATED:
				showNeedUpdateDialog();
				dialog.dismiss();
				break;
			}
			super.onPostExecute(result);
		} catch (Exception ex) {
			G.log("exception in loading", ex.getMessage());
		}
	}

	@Override
	protected Integer doInBackground(Void... param) {
		// 0 means unknown: a missing cache row, a read error and a failed online fetch all give 0.
		int onlineVersion = 0;
		try {
			onlineVersion = getLocalLatestVersion();
			boolean lastCheckExpired = lastCheckExpired(); 
			// goes online only when the stored version says nothing new and the last check is old
			if ((installedVersion >= onlineVersion || onlineVersion==0) && lastCheckExpired) {
				if (!hasInternetConnection()) {
					return new Integer(STATUS_NO_CONNECTION);
				}else if( (onlineVersion = onlineCheck())==0){
					return new Integer(STATUS_NO_CONNECTION);
				}else{
					// Both values are written only after a nonzero online version; storing the
					// time stops further online checks for the next 24 hours.
					G.infoDatabase.execSQL(String.format("update info set value='%s' where name='lastUpdateDate';", System.currentTimeMillis()));
					G.infoDatabase.execSQL(String.format("update info set value='%s' where name='latestVersionCode';",onlineVersion));
				}
			} else if (installedVersion < onlineVersion) {
				return new Integer(STATUS_OUTDATED);
			}
		} catch (Exception e) { 	
		}
		// Reached after a refresh, when the cache is not newer and the check has not expired, or
		// after an exception, using whichever version was last read.
		return new Integer( (onlineVersion > installedVersion)? STATUS_OUTDATED: STATUS_UPDATED);
	}
	/**
	 * Reads the latestVersionCode attribute from elements of class sqliteEditor with a 20 s
	 * timeout; a missing attribute gives an empty string that fails to parse, so every failure
	 * returns 0.
	 */
	private int onlineCheck(){
		int result = 0;
		try {
			String url = "http://blog.example/2015/06/how-to-edit-sqlite"
					+ "-database-in-android.html";
			result = Integer.valueOf (Jsoup.connect(url)
					.timeout(20000)
					.get().getElementsByClass("sqliteEditor")
							.attr("latestVersionCode"));
		} catch (Exception e) {
			result = 0; 
		}
		return result; 
	}

	/**
	 * True if any network reports CONNECTED; a null manager or network list gives false.
	 */
	private boolean hasInternetConnection() {
		ConnectivityManager conMan = (ConnectivityManager) G.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		if (conMan != null) {
			NetworkInfo[] info = conMan.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	} 

	/**
	 * Defaults to true, so a missing row, an unreadable value or any exception all lead to an
	 * online check.
	 */
	private boolean lastCheckExpired() {
		boolean result = true;
		try {  
			if (G.infoDatabase == null) {
				G.infoDatabase = SQLiteDatabase.openOrCreateDatabase( G.g3InfoDbFile.getAbsolutePath(), null);
			}
			G.infoCursor = G.infoDatabase.rawQuery("select value from info where name='lastUpdateDate'", null);
			G.infoCursor.moveToFirst();
			result = System.currentTimeMillis() - G.infoCursor.getLong( G.infoCursor.getColumnIndex("value")) > UPDATE_INTERVAL;
		} catch (Exception e) {
		} finally {
			if (G.infoCursor != null) {
				G.infoCursor.close();
			}
		}
		return result;
	}

	/**
	 * Called before lastCheckExpired, so it usually opens the info database; both methods share
	 * G.infoCursor and close it in finally.
	 */
	private int getLocalLatestVersion() {
		int result = 0;
		try {
			if (G.infoDatabase == null) {
				G.infoDatabase = SQLiteDatabase.openOrCreateDatabase(
						G.g3InfoDbFile.getAbsolutePath(), null);
			}
			G.infoCursor = G.infoDatabase
					.rawQuery(
							"select value from info where name='latestVersionCode'",
							null);
			G.infoCursor.moveToFirst();
			result = G.infoCursor.getInt(G.infoCursor
					.getColumnIndex("value"));
		} catch (Exception e) {
		} finally {
			if (G.infoCursor != null) {
				G.infoCursor.close();
			}
		}
		return result; 
	}

	/**
	 * Built once because nicDialog is static; both buttons share one listener that tells them
	 * apart by view id.
	 */
	private void showNoInternetConnectionDialog() {
		if (nicDialog == null) {
			View dView = G.layoutInflater.inflate(R.layout.alert_dialog, null);
			TextView tv = (TextView) dView
					.findViewById(R.id.alertDialogTextViewMessage);
			Button btn1 = (Button) dView.findViewById(R.id.alertDialogButton1);
			Button btn2 = (Button) dView.findViewById(R.id.alertDialogButton2);
			tv.setText("Check update failed: Please make sure you are connected to internet!");
			btn1.setText("Exit");
			btn1.setOnClickListener(nicdListener);
			btn2.setText("Retry");
			btn2.setOnClickListener(nicdListener);
			nicDialog = new CustomDialogBuilder(G.context).setView(dView)
					.setCancelable(false).create();
		}
		if (!nicDialog.isShowing())
			nicDialog.show();
	}

	/**
	 * Same reuse as the no-connection dialog, with its own listener.
	 */
	private void showNeedUpdateDialog() {
		if (nuDialog == null) {
			View dView = G.layoutInflater.inflate(R.layout.alert_dialog, null);
			TextView tv = (TextView) dView
					.findViewById(R.id.alertDialogTextViewMessage);
			Button btn1 = (Button) dView.findViewById(R.id.alertDialogButton1);
			Button btn2 = (Button) dView.findViewById(R.id.alertDialogButton2);
			tv.setText("A newer version of this app is available. Please update first!");
			btn1.setText("Exit");
			btn1.setOnClickListener(needUpdateDialogListener);
			btn2.setText("Update");
			btn2.setOnClickListener(needUpdateDialogListener);
			nuDialog = new CustomDialogBuilder(G.context).setView(dView)
					.setCancelable(false).create();
		}
		if (!nuDialog.isShowing())
			nuDialog.show();
	}

	/**
	 * Exit schedules shutdown after 1000 ms; Retry starts a new checker, whose STATUS_UPDATED
	 * branch hides this dialog.
	 */
	private class NoInternetConnectionDialogListener implements View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.alertDialogButton1) {
				G.toast("exiting");
				UI.destroyDelayed(1000);
			} else {
				new IsLatestVersionChecker().execute();
			}
		}
	}

	/**
	 * Update opens the market: URI and falls back to the store's web page when no activity handles
	 * it, then schedules shutdown after 100 ms.
	 */
	private class NeedUpdateDialogListener implements View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.alertDialogButton1) {
				G.toast("exiting");
				UI.destroyDelayed(1000);
			} else {// update
				try {
					G.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id="
									+ G.context.getPackageName())));
				} catch (ActivityNotFoundException anfe) {
					G.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://play.google.com/store/apps/details?id="
									+ G.context.getPackageName())));
				}
				UI.destroyDelayed(100);
			}
		}
	}
	
	/**
	 * Runnable form of the UI.continueLoading call made on the no-update path.
	 */
	class ContinueLoadingRunnable implements Runnable{
		@Override
		public void run() {
			UI.continueLoading();
		}
	}
}
