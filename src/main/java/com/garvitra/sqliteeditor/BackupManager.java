package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class BackupManager implements DialogInterface.OnClickListener, View.OnClickListener{
	private final View viewSettings;
	private final AlertDialog backupManagerDialog;
	
	private final CheckBox checkBackup; /* whether or not backups should be made */
	private final TextView tvBackup; /* header showing the number of saved backups */
	private final LinearLayout backupParent;
	
	private int selectedBackupIndex;
	private File src; /* path to backup file */
	private File dst; /* path to original file represented by src */
	/*
	 * src and dst are set every time an item of the backup popup menu is clicked.
	 * they may not always both be used. for instance when deleting a file only
	 * the path to its backup is necessary
	 */ 
	
	public BackupManager() {
		this.viewSettings = G.layoutInflater.inflate(R.layout.backup_manager, null);
		this.checkBackup = (CheckBox) viewSettings.findViewById(R.id.settingsCheckBoxBackup);
		this.tvBackup = (TextView) viewSettings.findViewById(R.id.backupManagerTextViewBackup);
		this.backupParent =  (LinearLayout) viewSettings.findViewById(R.id.settingsLinearLayoutBackupsParent);
		
		this.backupManagerDialog = new CustomDialogBuilder(G.context).setTitle("Backup Manager").setView(viewSettings).setNeutralButton("Done", this).setCancelable(false).create();
	}
	
	private final void displayBackups() {
		// The cursor is closed and replaced on every call. The popup and properties code later
		// reposition this shared cursor by index.
		if (G.backupsCursor != null)
			G.backupsCursor.close();
		G.backupsCursor = G.backupsDatabase.rawQuery("select * from backupsInfo;", null);
		tvBackup.setText(String.format("Backup  (%s)", G.backupsCursor.getCount()));
		
		/* update backupParent layout to reflect the amount of backups present */
		for (int i = backupParent.getChildCount(); i < G.backupsCursor.getCount(); i++) {
			final TextView tvBackup = (TextView) G.layoutInflater.inflate(R.layout.textview_medium, null);
			tvBackup.setGravity(Gravity.LEFT);
			backupParent.addView(tvBackup);
		}
		
		// Surplus rows are removed from the end, so the remaining indices stay valid during
		// removal.
		for (int i = backupParent.getChildCount() - 1; i >= G.backupsCursor.getCount(); i--) backupParent.removeViewAt(i);
		
		/*
		 * populate and configure backupParent children
		 */
		for (int index = 0; index < G.backupsCursor.getCount(); index++) {
			G.backupsCursor.moveToPosition(index);
			
			/* column 0 holds the path of the original file, column 1 the path to its backup */
			final File originalFile = new File(G.backupsCursor.getString(0));
			final File backupFile = new File(G.backupsCursor.getString(1));
			final TextView tvBackup = (TextView) backupParent.getChildAt(index);
			final boolean isFile = backupFile.isFile();
			
			/* configure each backup entry; missing backups are shown greyed out and not clickable */
			tvBackup.setId(index);
			tvBackup.setTextColor(isFile? Color.BLUE : Color.GRAY);
			tvBackup.setText(isFile? Html.fromHtml(String.format("<u>%s</u>", originalFile)) : "<missing backup>");
			// Entries whose backup file is missing get no click listener, so no popup can open for
			// them.
			tvBackup.setOnClickListener(isFile? this : null);
		}
	}
	@Override
	public void onClick(View v) {
		// The id was set to the cursor row in displayBackups().
		selectedBackupIndex = v.getId();
		
		final PopupMenu menu = new PopupMenu(G.context, v);
		  final Menu m = menu.getMenu();
		  m.add(0, R.id.menuBackupDelete, 0, "delete");
		  m.add(0, R.id.menuBackupRestore, 0, "restore");
		  m.add(0, R.id.menuBackupProperties, 0, "properties");
		  
		  menu.setOnMenuItemClickListener(new BackupMenuListener());
		  menu.show();
	}
	
	private final void showBackupProperties() {
		// Columns 2 to 4 hold permissions, owner and group; a null value is shown as "unknown".
		String permissions = G.backupsCursor.getString(2);
		permissions = permissions == null? "unknown" : permissions;
		
		String owner = G.backupsCursor.getString(3);
		owner = owner == null? "unknown" : owner;
		
		String group = G.backupsCursor.getString(4);
		group = group == null? "unknown" : group;
		
		final DateFormat df = SimpleDateFormat.getDateTimeInstance();
		
		final String message = "<b>path: </b>%s<br>"
		+ "<b>size: </b>%s (%s bytes)</br>"
		+ "<br><b>permission: </b>%s</br>"
		+ "<br><b>owner: </b>%s</br>"
		+ "<br><b>group: </b>%s</br>"
		+ "<br><b>last modified: </b>%s</br>";
		
		// The path shown is the original file (dst), while size and date come from the backup file
		// (src).
		G.showMessageDialog("Backup Properties", String.format(message, dst.getAbsolutePath(), humanReadableByteCount(src.length(), true), src.length(), permissions, owner, group, df.format(new Date(src.lastModified()))), this);
		G.messageDialog.show();
	}
	
	private final String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    // For example, 999 bytes gives "999 B". With si, 1,500,000 bytes gives exp 2 and "1.5 MB";
	    // without si, 2048 gives "2.0 KiB".
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	private final void deleteSelectedBackup() {
		/*
		 * when 'delete' is selected in the popup menu for one of the clickable TextViews
		 * src represents the backup file to be deleted in that selected TextView
		 */
		if (this.src.delete()) {
			try {
				G.backupsDatabase.execSQL("delete from backupsInfo where filePath=?;", new Object[] {dst.getAbsolutePath()});
				displayBackups();
				G.toast("successfully deleted backup");
			} catch (SQLException e) {
				G.showErrorDialog(String.format("while deleting backup file for %s. reason: %s", dst.getAbsolutePath(), e.getMessage()));
			}
		}
		else G.toast("failed to delete backup");
	}
	
	private final void restoreSelectedBackup() {
		final String dstPath = dst.getAbsolutePath();
		
		// The backup (src) is copied over the original (dst). Attributes are applied only if the
		// copy succeeds.
		if (G.runtimeExecutor.copyFile(src.getAbsolutePath(), dst.getAbsolutePath())) {
			/* set lastModified on original file to that of its backup */
			dst.setLastModified(src.lastModified());
			
			// The stored permission string is ls's mode, whose first character is the file type;
			// the rest is converted to octal digits before being applied.
			final String permissions = getNumericalPermission(G.backupsCursor.getString(2).substring(1));
			G.runtimeExecutor.changeFilePermission(dstPath, permissions);
			
			final String group = G.backupsCursor.getString(4);
			G.runtimeExecutor.changeFileGroup(dstPath, group);
			
			final String owner = G.backupsCursor.getString(3);
			G.runtimeExecutor.changeFileOwner(dstPath, owner);
			
			G.toast("successfully restored file from backup");
		}
		else G.showErrorDialog(String.format("Failed to restore <b>%s</b> from backup", dst.getAbsolutePath()));
	}
	
	private final String getNumericalPermission(String permissionsString) {
		int owner = 0, group = 0, other = 0;
		
		// Positions 0 to 2 add to owner, 3 to 5 to group and 6 to 8 to other; later characters are
		// ignored. For example, "rw-r--r--" gives "644".
		for (int i = 0; i < permissionsString.length(); i++) {
			final int equivalent = getEquivalentNumber(permissionsString.charAt(i));
			
			switch (i) {
			case 0:
			case 1:
			case 2:
				owner += equivalent;
				break;
			case 3:
			case 4:
			case 5:
				group += equivalent;
				break;
			case 6:
			case 7:
			case 8:
				other += equivalent;
				break;
			}
		}
		
		return String.format("%s%s%s", owner, group, other);
	}
	
	private final int getEquivalentNumber(char c) {
		switch (c) {
		case 'r': return 4;
		case 'w': return 2;
		case 'x': return 1;
		default: return 0; /* '-' */
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// One listener serves the manager's Done button and the confirmation dialogs, so the
		// dialog is checked to tell them apart.
		if (dialog == backupManagerDialog) {
			// The choice is committed synchronously before the temp copies are refreshed.
			G.prefs.edit().putBoolean("doBackup", checkBackup.isChecked()).commit();
			
			if (G.database != null) {
			/* 
			 * when the dialog is closed, copy each original database to its temp copy,
			 * reopening the first one and reattaching the others
			 */
			for (int i = 0; i < G.tempDatabases.size(); i++) {
				// Each temp copy is refreshed from its original, so a restore done in this dialog
				// appears in the editor. Index 0 is reopened, the rest reattached.
				G.runtimeExecutor.copyFile(G.databasePaths.get(i).getAbsolutePath(), G.tempDatabases.get(i).getAbsolutePath());
				
				if (i == 0) G.openFirstTempFile();
				else G.filesUpdater.reattachDatabase(i);
			}
			UI.displayDatabaseContents();
			}
		}
		
		if (dialog == G.confirmationDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				switch (G.actionId) {
				case G.ACTION_DELETE_BACKUP:
					/* remove backup */
					deleteSelectedBackup();
					break;
				case G.ACTION_RESTORE_BACKUP:
					restoreSelectedBackup();
					break;
				}
			}
		}
		
		// actionId is reset after any button of any dialog, so a stale action cannot run on a
		// later confirmation.
		G.actionId = -1;
	}
	
	void show() {
		checkBackup.setChecked(G.prefs.getBoolean("doBackup", true));
		displayBackups();
		backupManagerDialog.show();
		// getButton() only returns the button after show(), so the size is set here.
		backupManagerDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(22);
	}
	class BackupMenuListener implements PopupMenu.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The cursor is repositioned because displayBackups() or other code may have moved it
			// since the row was clicked.
			G.backupsCursor.moveToPosition(selectedBackupIndex);
			
			/* column 0 holds the path of the original file, column 1 the path to its backup */
			dst = new File(G.backupsCursor.getString(0));
			src = new File(G.backupsCursor.getString(1));
			
			final int itemId = item.getItemId();
				
			if (itemId == R.id.menuBackupDelete) {
				G.actionId = G.ACTION_DELETE_BACKUP;
				// actionId 9 and 10 tell onClick(DialogInterface, int) which action to run once
				// the user confirms.
				G.showConfirmationDialog("Delete Backup", String.format("Delete backup for <b>%s</b>?", G.backupsCursor.getString(0)), G.backupManager);
			}
			else if (itemId == R.id.menuBackupRestore) {
				G.actionId = G.ACTION_RESTORE_BACKUP;
				G.showConfirmationDialog("Restore Backup", String.format("Restore <b>%s</b> to its original state before it was edited?", dst.getAbsolutePath()), G.backupManager);
			}
			else if (itemId == R.id.menuBackupProperties) {
				showBackupProperties();
			}
			
			return true;
		}
		
	}
	
}
