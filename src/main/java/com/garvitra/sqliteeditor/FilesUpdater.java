package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.Html;

import java.io.File;

final class FilesUpdater {

	private DialogInterface.OnClickListener updateFailedListener = new UpdateFailedListener();
	private AlertDialog updateFailedDialog = new CustomDialogBuilder(G.context)
	.setTitle("Encountered error")
	.setMessage("Failed to save changes. Click okay to reopen database.")
	.setNeutralButton("okay", updateFailedListener)
	.create();
	
	private DialogInterface.OnClickListener backupFailedListener = new BackupFailedListener();
	private final AlertDialog backupFailedDialog = new CustomDialogBuilder(G.context)
	.setTitle("Encountered error")
	.setMessage("")
	.setNegativeButton("cancel", backupFailedListener)
	.setPositiveButton("proceed", backupFailedListener)
	.create();
	
	
	private File tempFile, file, parentFile;
	private String filePath, parentFilePath, alias;
	private int index;
	private CallBackHandler callBackHandler;
	// the handler of the last save-all, whose later databases wait while a backup dialog shows
	private CallBackHandler saveAllCallBackHandler;
	
	
	interface CallBackHandler {
		void onUpdateFinished();
		
		void onUpdateFailed();
	}
	
	
	boolean updateDatabase(int index, CallBackHandler callBackHandler) {
		this.index = index;
		this.callBackHandler = callBackHandler;
		alias = G.databaseAliases.get(index);
		file = G.databasePaths.get(index);
		tempFile = G.tempDatabases.get(index);
		filePath = file.getAbsolutePath();
		
		// Back up the original file once before overwriting it, if enabled
		if (G.prefs.getBoolean("doBackup", true) && !fileHasBackup() && !backupFile()) {
			backupFailedDialog.setMessage(Html.fromHtml(String.format(
			"Failed to backup <b>%s</b>. Do you still want to save changes?", file.getAbsolutePath())));
			backupFailedDialog.show();
			return false;
		}

		if (G.runtimeExecutor.copyFile(tempFile.getAbsolutePath(), filePath)) {
			// Index 0 is the main database, opened from its temp copy. Others are attached from
			// their temp copies too, and are reattached after the copy.
			if (index > 0)
				reattachDatabase(index);
			
			callBackHandler.onUpdateFinished();
			return true;
		}
		else {
			updateFailedDialog.show();
			return false;
		}
	}

	private boolean fileHasBackup() {
		G.backupsCursor = G.backupsDatabase.rawQuery("select * from backupsInfo where filePath=?;",
		new String[] { filePath });

		boolean fileHasBackup = (G.backupsCursor.getCount() > 0);
		G.backupsCursor.close();

		// A row for a file that no longer exists is dropped, so a recreated file at that path gets
		// backed up again.
		if (fileHasBackup && !file.exists()) {
			G.backupsDatabase.execSQL("delete from backupsInfo where filePath=?;", new Object[] { filePath });
			fileHasBackup = false;
		}

		return fileHasBackup;
	}

	private boolean backupFile() {
		// The backup is named by the current time in milliseconds, so two backups in the same
		// millisecond would share a name.
		String backupPath = G.g3BackupsDirectory + File.separator + System.currentTimeMillis();
		File backupFile = new File(backupPath);
		
		boolean backedUp = G.runtimeExecutor.copyFile(filePath, backupPath);

		if (backedUp) {
			backupFile.setLastModified(file.lastModified());
			
			String[] fileProperties = G.runtimeExecutor.getFileProperties(filePath);
			
			// A non-empty result must hold at least three entries. If it is empty or the insert
			// fails, no row is recorded, and the next save backs up again.
			if (fileProperties.length > 0) {
				Object[] insertArgs = new Object[] {
					file.getAbsolutePath(), backupFile.getAbsolutePath(), fileProperties[0], fileProperties[1],
					fileProperties[2], String.valueOf(file.lastModified())
				};

				try {
					G.backupsDatabase.execSQL("insert into backupsInfo values(?, ?, ?, ?, ?, ?);", insertArgs);
				}
				catch (SQLException ex) {
					
				}
				
			}
		}

		return backedUp;
	}

	// Returns false as soon as one database fails to update
	boolean updateAllDatabases(CallBackHandler callBackHandler) {
		saveAllCallBackHandler = callBackHandler;
		for (int i = 0; i < G.tempDatabases.size(); ++i)
			if (!updateDatabase(i, callBackHandler))
				return false;
		return true;
	}

	private boolean reopenSelectedFileAsDatabase() {
		G.closeDatabaseIfNotNull();

		parentFilePath = G.selectedFile.getParent();
		filePath = G.selectedFile.getAbsolutePath();	
		// Copying the original back over the temp file discards the unsaved changes.
		G.runtimeExecutor.copyFile(filePath, G.tempDatabases.get(0).getAbsolutePath());

		try {
			G.database =
			SQLiteDatabase.openDatabase(G.tempDatabases.get(0).getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READWRITE, new G.KeepDatabaseOnCorruption());
		}
		catch (SQLiteException ex) {
			return false;
		}

		// Re-attach the other databases; drop those that can no longer be attached
		for (int i = 1; i < G.tempDatabases.size(); ++i) {
			File file = G.tempDatabases.get(i);
			G.runtimeExecutor.copyFile(G.databasePaths.get(i).getAbsolutePath(), file.getAbsolutePath());

			// The alias is formatted into the SQL because ATTACH and DETACH take a schema name,
			// not a bound parameter.
			String attachString = String.format("attach database ? as %s;", G.databaseAliases.get(i));

			try {
				G.database.execSQL(attachString, new Object[] { file.getAbsolutePath() });
			}
			catch (SQLiteException ex) {
				// the next database slides into slot i, so i is taken again
				G.databaseAliases.remove(i);
				G.tempDatabases.remove(i);
				G.databasePaths.remove(i--);
			}
		}
		
		return true;
	}
	
	void reattachDatabase(int index) {
		// Detaching first frees the alias, since attaching under an alias already in use fails.
		detachDatabase(index);
		File file = G.tempDatabases.get(index);
		
		
		String attachString = String.format("attach database ? as %s;", G.databaseAliases.get(index));
		
		try {
			G.database.execSQL(attachString, new Object[] { file.getAbsolutePath() });
		}
		catch (SQLiteException ex) {}
		
	}
	
	void detachDatabase(int index) {
		String detachString = String.format("detach database %s;", G.databaseAliases.get(index));
		
		try {
			G.database.execSQL(detachString);
		}
		catch (SQLiteException ex) {
			
		}
	}

	class BackupFailedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				if (!G.runtimeExecutor.copyFile(tempFile.getAbsolutePath(), filePath)) {
					updateFailedDialog.show();
				} else {
					// saved as updateDatabase saves; a save-all goes on with the databases after
					// this one once this dialog has closed, since it may show again for them
					if (index > 0)
						reattachDatabase(index);
					callBackHandler.onUpdateFinished();
					if (callBackHandler == saveAllCallBackHandler)
						G.handler.post(new SaveAllRunnable());
				}
			} else {
				// the changes of the database whose backup failed are dropped: the main one is
				// reopened, an attached one gets its original back over its temp copy
				if (file == G.selectedFile)
					reopenSelectedFileAsDatabase();
				else if (G.runtimeExecutor.copyFile(filePath, tempFile.getAbsolutePath()))
					reattachDatabase(index);
				callBackHandler.onUpdateFailed();
			}
		}
	}

	class SaveAllRunnable implements Runnable {

		@Override
		public void run() {
			for (int i = index + 1; i < G.tempDatabases.size(); ++i)
				if (!updateDatabase(i, callBackHandler))
					return;
		}
	}

	class UpdateFailedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (file == G.selectedFile) {
				reopenSelectedFileAsDatabase();
			}
			else {
				reattachDatabase(index);
			}
			
			callBackHandler.onUpdateFailed();
		}
		
	}
}
