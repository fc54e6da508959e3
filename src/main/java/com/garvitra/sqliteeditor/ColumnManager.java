/*
 * Adds, deletes and renames columns of the current table in the current database alias, acting as
 * listener for the column popup menu, the add and delete dialogs and the confirmation dialog. A
 * menu choice sets G.actionId and opens a dialog; confirming it reaches proceed, which runs
 * doAction inside one transaction, and doAction picks the operation from G.actionId. After a
 * commit the database goes to G.filesUpdater, whose UpdateCallback reopens and reattaches the
 * databases and redraws the table. Delete and rename cannot change a column in place, so they
 * rebuild the table: create a _bak copy, copy rows, drop the original, rename the copy. Selection
 * state, the action id and the current table, column and database indexes are all shared through
 * G.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ColumnManager implements DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener, 
	View.OnLongClickListener, MenuItem.OnMenuItemClickListener, DialogInterface.OnMultiChoiceClickListener, 
View.OnClickListener{

		
	/**
	 * The add-column views and dialog are inflated once per instance and reused each time the
	 * dialog opens.
	 */
	private final LinearLayout view = (LinearLayout) G.layoutInflater.inflate(R.layout.add_column, null);
	private final EditText etName = (EditText) view.findViewById(R.id.addColumnEditTextName);
	private final Spinner spinnerTypes = (Spinner) view.findViewById(R.id.addColumnSpinnerTypes);
	private final ImageView ivPrevious = (ImageView) view.findViewById(R.id.addColumnImageViewPrevious);
	private final ImageView ivNext = (ImageView) view.findViewById(R.id.addColumnImageViewNext);
	private final TextView tvColumnCount = (TextView) view.findViewById(R.id.addColumnTextViewColumnQueueCount);
	private final TextView tvCancel = (TextView) view.findViewById(R.id.addColumnTextViewCancel);
	private final TextView tvColumnNumber = (TextView) view.findViewById(R.id.addColumnTextViewCurrentColumn);
	private final TextView tvSave = (TextView) view.findViewById(R.id.addColumnTextViewSave);
	private final TextView tvAddMore = (TextView) view.findViewById(R.id.addColumnTextViewAddMore);
	/**
	 * Not cancelable, so the dialog closes only through the Cancel and Save text views.
	 */
	private final AlertDialog addColumnDialog = new CustomDialogBuilder(G.context).setTitle("Add columns").setCancelable(false).setView(view).create();
	/**
	 * Each entry is "name TYPE" as typed, or "" for a slot not yet edited; entries go verbatim
	 * after ADD COLUMN.
	 */
	private final List<String> columnsQueue = new ArrayList<String>();
	
	/**
	 * Compared by identity in onClick to tell the delete dialog's Delete press from the
	 * confirmation dialog's.
	 */
	private AlertDialog columnsDialog;
	/**
	 * Zero-based index of the queue entry shown in the add dialog; it is displayed plus one.
	 */
	private int columnNumber;
	
	public ColumnManager() {}
	
	/**
	 * One ALTER TABLE per entry, e.g. "age INTEGER" on alias main, table people gives "ALTER TABLE
	 * main.people ADD COLUMN age INTEGER". A failing entry is only logged, so the rest are still
	 * added and the transaction still commits.
	 */
	private final void addColumns() {
		for (int i = 0; i < columnsQueue.size(); i++) {
			String sql = String.format("ALTER TABLE %s.%s ADD COLUMN %s", G.databaseAliases.get(G.currentDatabaseIndex), G.tables[G.currentTableIndex], columnsQueue.get(i));
			try {
				G.database.execSQL(sql);
			} catch (SQLException e) {
				G.errorLog.add(e.getMessage());
			}
		}
	}
	
	private final void addNewColumnToQueue() {
		columnsQueue.add("");
	}
	
	private final void 	deleteColumns() {
		// G.selections is index-aligned with G.columnNames; unselected columns are the ones kept.
		List<String> keptColumns = new ArrayList<String>();
		for (int i = 0; i < G.selections.size(); i++) {
			if (!G.selections.get(i))
				keptColumns.add(G.columnNames.get(i));
		}
		String columns = G.getArrayAsString(keptColumns.toArray());
		String tableName = G.tables[G.currentTableIndex];
		// The backup name carries the alias only when more than one database is attached.
		String backupTableName = (G.databaseAliases.size() > 1 ? String.format("%s.%s_bak", G.databaseAliases.get(G.currentDatabaseIndex), tableName) : tableName + "_bak");
		
		String sql;
		
		// Rows are copied into the backup before the original is dropped, so the data always
		// exists in one of the two tables.
		try {
			sql = SqlTrimmer.trimSelectedColumnsFromTableSql().replaceFirst(tableName, backupTableName) + ";";
			G.database.execSQL(sql); //Create backup table
			sql = String.format("INSERT INTO %s(%s) SELECT %s FROM %s.%s;", backupTableName, columns, columns, G.databaseAliases.get(G.currentDatabaseIndex), tableName); //Copy data
			G.database.execSQL(sql);
			sql = String.format("DROP TABLE %s.%s;", G.databaseAliases.get(G.currentDatabaseIndex), tableName); //Drop table from database
			G.database.execSQL(sql);
			sql = String.format("ALTER TABLE %s RENAME TO %s", backupTableName, tableName); //Rename backup table
			G.database.execSQL(sql);
		} catch (SQLiteException e) {
			sql = String.format("DROP TABLE IF EXISTS %s;", backupTableName);
			G.database.execSQL(sql); //Delete the backup table
			// Rethrown after the cleanup so proceed rolls back the transaction and shows the
			// message.
			throw new SQLiteException(e.getMessage());
		}
	}
	
	/**
	 * An action id other than these three does nothing.
	 */
	private final void doAction() {
		switch (G.actionId) {
		case G.ACTION_DELETE_COLUMNS: deleteColumns(); break;
		case G.ACTION_RENAME_COLUMN: renameColumn(); break;
		case G.ACTION_ADD_COLUMNS: addColumns(); break;
		}
	}
	
	final int getColumnQueueCount() {
		return columnsQueue.size();
	}
	
	/**
	 * Returns -1 when the type is not in G.dataTypes.
	 */
	private final int getTypeIndex(String type) {
		for (int i = 0; i < G.dataTypes.length; i++)
			if (type.equals(G.dataTypes[i]))
				return i;
		return -1;
	}
	
	private final void refreshViews() {
		G.toggleCancelSaveMenu(false);
		G.g3EditText.hideIfShowing();
		// After a delete or rename the last entry in G.tables is selected; after an add the
		// current table stays selected.
		int selection = G.tables.length - 1;
		if (G.actionId == G.ACTION_ADD_COLUMNS)
			selection = G.currentTableIndex;
		G.spinnerTables.setSelection(selection, true);
		G.tablesAdapter.notifyDataSetChanged();
		// Called directly so the table reloads even when the selected position has not changed.
		G.tablesAdapter.onItemSelected(null, null, selection, 0);
		FieldSearchManager.resetSearch();
		G.actionId = -1;
		
	}
	
	private final void renameColumn() {
		String dbAlias = G.databaseAliases.get(G.currentDatabaseIndex); //Db alias
		String tableName = G.tables[G.currentTableIndex];
		String bakName = String.format("%s.%s_bak", dbAlias, tableName); //Form db alias + backup table name
		// Only the header before the first "(" holds the table name, so the rename touches only
		// that part.
		String sql = G.tableSql.substring(0, G.tableSql.indexOf("("));
		// E.g. header "CREATE TABLE people " with alias main becomes "CREATE TABLE
		// main.people_bak", the trailing space eaten by the first alternative; quotes are dropped
		// from the header.
		sql = sql.replaceFirst(String.format("%s\\s$|%s\\s+$|%s", tableName, tableName, tableName), bakName).replaceAll("\"", ""); //Backup table name
		// The old column name is replaced by the edited name where it stands as a whole word.
		String oldName = "(?<!\\w)" + Pattern.quote(G.columnNames.get(G.currentColumnIndex)) + "(?!\\w)";
		String newName = Matcher.quoteReplacement(G.g3EditText.getText().toString());
		sql += G.tableSql.substring(G.tableSql.indexOf("(")).replaceAll(oldName, newName); //Rename column name in the sql
		G.database.execSQL(sql); //Create the table
		
		// E.g. names [id, name] become "id, name".
		String columns = Arrays.toString(G.columnNames.toArray()).replaceAll("\\[|\\]",""); //Return a string of columns
		// The insert list uses the new name and the select list the old ones, so values land in
		// the renamed column by position. Any failure here propagates to proceed and is rolled
		// back.
		sql = String.format("INSERT INTO %s(%s) SELECT %s FROM %s.%s;", bakName, columns.replaceAll(oldName, newName), columns, dbAlias, tableName); //Copy the data
		G.database.execSQL(sql); //Execute copy data into the backup table
		sql = String.format("DROP TABLE IF EXISTS %s.%s;", dbAlias, tableName); 
		G.database.execSQL(sql); //Delete the table its data
		sql = String.format("ALTER TABLE %s RENAME TO %s", bakName, tableName);
		G.database.execSQL(sql); //Rename the backup table
	}
	
	/**
	 * Each opening starts a fresh queue holding one empty entry shown as column 1.
	 */
	private final void showAddColumnDialog() {
		columnsQueue.clear();
		ivPrevious.setOnClickListener(this);
		ivNext.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		tvAddMore.setOnClickListener(this);
		// Spinner positions are used as indices into G.dataTypes, so this array and G.dataTypes
		// must share their order.
		spinnerTypes.setAdapter(new ArrayAdapter<String>(G.context, R.layout.textview_medium, G.activity.getResources().getStringArray(R.array.data_types)));
		addNewColumnToQueue();
		columnNumber = 0;
		updateUi();
		addColumnDialog.show();	
	}
	
	/**
	 * Called before every move, add and save so the shown entry's edits are not lost.
	 */
	private final void updateColumnsQueue() {
		String column = etName.getText().toString();
		column += " " + G.dataTypes[spinnerTypes.getSelectedItemPosition()];
		columnsQueue.set(columnNumber, column);
	}
	
	private final void updateUi() {
		ivPrevious.setEnabled(columnNumber > 0);
		tvColumnNumber.setText(String.valueOf(columnNumber + 1));
		tvColumnCount.setText(String.valueOf(columnsQueue.size()));
		// Next is enabled only when a later entry exists, so columnNumber stays within the queue.
		ivNext.setEnabled(columnNumber < columnsQueue.size() - 1);
		
		String columnData = columnsQueue.get(columnNumber);
		String name = null;
		String type = "TEXT";
		// An empty entry is an unedited slot and shows no name with type TEXT. The type follows the
		// last space, so a name may hold spaces.
		if (!columnData.equals("")) {
			// E.g. "first name TEXT" gives name "first name" and type "TEXT".
			int index = columnData.lastIndexOf(" ");
			name = columnData.substring(0, index);
			int index2 = columnData.indexOf(" ", index + 1);
			type = (index2 == -1 ? columnData.substring(index + 1) : columnData.substring(index + 1, index2));
		}
		// A null name clears the field for an empty slot.
		etName.setText(name);
		spinnerTypes.setSelection(getTypeIndex(type));
	}
	
	/**
	 * Stores the current entry, appends an empty one and shows it as the last column.
	 */
	private final void addMore() {
		updateColumnsQueue();
		addNewColumnToQueue();
		columnNumber = columnsQueue.size() - 1;
		updateUi();
	}
	
	
	private final void proceed() {
		// Cleared first so the log holds only this run's failures, which addColumns writes without
		// throwing.
		G.errorLog.clear();
		try {
			// One transaction: an action that fails part way leaves the table as it was, with no
			// backup table behind.
			G.database.beginTransaction();
			try {
				doAction();
				G.database.setTransactionSuccessful();
			} finally {
				G.database.endTransaction();
			}
			// Runs only after a commit; a rollback ends up in the catch instead.
			G.filesUpdater.updateDatabase(G.currentDatabaseIndex, new UpdateCallback());
		} catch (SQLiteException e) {
			// A rename keeps actionId 1, since its editor stays open for another name.
			if (G.actionId != G.ACTION_RENAME_COLUMN)
				G.actionId = -1;
			G.showErrorDialog(e.getMessage());
		}
	}
	
	public void onClick(DialogInterface di, int which) {
		if (which == AlertDialog.BUTTON_NEGATIVE) {
			// A rename keeps its action id, so cancelling its confirmation leaves the rename
			// pending.
			if (G.actionId == G.ACTION_DELETE_COLUMNS || G.actionId == G.ACTION_ADD_COLUMNS) 
				G.actionId = -1;
			
		} else if (which == AlertDialog.BUTTON_NEUTRAL) {
			refreshViews();
			
		} else if (di == columnsDialog) {
			// Delete pressed with nothing selected is handled as Cancel.
			if (G.selectionCount == 0) {
				onClick(di, AlertDialog.BUTTON_NEGATIVE);
				return;
			}
			
			String message;
			DialogInterface.OnClickListener listener = G.columnManager;
			// Removing every column becomes a table deletion handed to G.tableManager, with
			// selections resized to the table list and only the current table marked.
			if (G.selectionCount == G.columnNames.size()) {
				message = "Deleting all columns in a table will delete the entire table. Do you want to proceed?";
				listener = G.tableManager;
				G.actionId = G.ACTION_DELETE_TABLES;
				G.resetSelections(G.tables.length);
				G.selections.set(G.currentTableIndex, true);
				G.selectionCount = 1;
			} else {
				String column = (G.selectionCount > 1 ? "columns " : "column ");
				message = "Delete " + column;
				for (int i = 0; i < G.selections.size(); i++)
					if (G.selections.get(i))
						message += String.format("<b>%s</b>, ", G.columnNames.get(i));
				// E.g. a, b, c selected: the trailing ", " becomes " ?", then the last comma
				// becomes " and", giving "Delete columns <b>a</b>, <b>b</b> and <b>c</b> ?".
				message = message.replaceFirst(",\\s+$", " \\?");
				if (G.selectionCount > 1) {
					int lastInstance = message.lastIndexOf(',') + 1;
					String base = message.substring(0, lastInstance - 1);
					String tail = message.substring(lastInstance);
					message = base + " and" + tail;
				}
			}
			G.showConfirmationDialog("Delete Columns", message, listener);
			
		} else if (di == G.confirmationDialog) {
			proceed();			
		}
		
	}
	
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// With the lite flag set, a third check is refused; G.selections is left untouched so the
		// count stays right.
		if (isChecked && G.isLiteVersion && G.selectionCount >= 2) {
			G.showErrorDialog("Lite version can only delete upto 2 columns at a time");
			
			ListView listView = ((AlertDialog) dialog).getListView();
            AdapterView.OnItemClickListener onItemClickListener = listView.getOnItemClickListener();

            // Uncheck the item without triggering the click listener
            listView.setOnItemClickListener(null);
            listView.setItemChecked(which, false);
            listView.setOnItemClickListener(onItemClickListener);
			
		} else {
			// The title is found through the platform's own alertTitle id and shows the running
			// count.
			TextView title = (TextView) ((AlertDialog) dialog).findViewById(G.context.getResources().getIdentifier("alertTitle", "id", "android"));
			G.selections.set(which, isChecked);
			G.selectionCount = (isChecked ? G.selectionCount + 1 : G.selectionCount - 1);
			title.setText(String.format("Delete columns (%s)", G.selectionCount));
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.addColumnImageViewPrevious) {
			updateColumnsQueue();
			columnNumber--;
			updateUi();
			
		} else if (id == R.id.addColumnImageViewNext) {
			updateColumnsQueue();
			columnNumber++;
			updateUi();
			
		} else if (id == R.id.addColumnTextViewAddMore) {
			// The lite flag caps the queue at two entries.
			if (G.isLiteVersion && columnsQueue.size() >= 2)
				G.showErrorDialog("Lite version can only add upto 2 columns  at once");
			else
				addMore();
			
		} else if (id == R.id.addColumnTextViewCancel) {
			G.actionId = -1;
			addColumnDialog.dismiss();
			
		} else if (id == R.id.addColumnTextViewSave) {
			// Stores the shown entry before the queue is counted; the confirmation returns to
			// onClick with this as listener, which calls proceed.
			updateColumnsQueue();
			addColumnDialog.dismiss();
			
			String columnsOrColumn = columnsQueue.size() > 1 ? "columns" : "column";
			G.showConfirmationDialog("Add Columns", String.format("Add <b>%s</b> %s?", columnsQueue.size(), columnsOrColumn), this);
			
		}
		
	}
	
	/**
	 * Receives the result of G.filesUpdater.updateDatabase after a committed action.
	 */
	class UpdateCallback implements FilesUpdater.CallBackHandler {
		
		public void onUpdateFinished() {
			// Android keeps "SELECT rowid, *" compiled with the old columns after ALTER TABLE ADD
			// COLUMN, so the database is opened afresh before the table is read again
			G.openFirstTempFile();
			// Starts at 1, since index 0 is the database opened just above.
			for (int i = 1; i < G.databaseAliases.size(); i++)
				G.filesUpdater.reattachDatabase(i);
			G.databaseManager.getTables();
			// Views are refreshed only when G.showSuccess returns true.
			if (G.showSuccess())
				refreshViews();			
		}
		
		public void onUpdateFailed() {			
			//un-used
		}
	}
	
	private class BackupFailedDialogListener implements DialogInterface.OnClickListener {
		/**
		 * Cancel drops the pending action; any other button runs proceed again.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_NEGATIVE)
				G.actionId = -1;
			else 
				proceed();			
		}
	}
	
	public boolean onLongClick(View v) {
		// The parent view's id holds the column index, so header cells must carry it.
		G.currentColumnIndex = ((View) v.getParent()).getId();
		PopupMenu popupMenu = new PopupMenu(G.context, v);
		Menu menu = popupMenu.getMenu();
		// Rename is offered only when no other action is pending and the table is not
		// sqlite_sequence or android_metadata.
		menu.add(0, R.id.menuRenameColumn, 0, "Rename column").setEnabled(G.actionId == -1
                && !G.tables[G.currentTableIndex].equals("sqlite_sequence")
                && !G.tables[G.currentTableIndex].equals("android_metadata"));
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.show();
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		// Asks to confirm renaming the current column to the text in G.g3EditText.
		if (id == R.id.menuCancel) {
			String message = String.format("Rename column <b>%s</b> to <b>%s</b>?", G.columnNames.get(G.currentColumnIndex), G.g3EditText.getText());
			G.showConfirmationDialog("Rename Column", message, this);
			
		} else if (id == R.id.menuDeleteRow) {
			// Opens the multi-choice delete dialog with nothing selected.
			G.actionId = G.ACTION_DELETE_COLUMNS;
			G.resetSelections(G.columnNames.size());
			G.selectionCount = 0;
			String[] columnNames = new String[G.columnNames.size()];
			columnNames = G.columnNames.toArray(columnNames);
			columnsDialog = new CustomDialogBuilder(G.context).setTitle("Delete columns").setMultiChoiceItems(columnNames, null, this).setNegativeButton("Cancel", this).setPositiveButton("Delete", this).create();
			columnsDialog.show();
			
		} else if (id == R.id.menuAddRows) {
			G.actionId = G.ACTION_ADD_COLUMNS;
			showAddColumnDialog();
			
		} else
			G.g3EditText.showAsColumn();
		return true;
	}

}
