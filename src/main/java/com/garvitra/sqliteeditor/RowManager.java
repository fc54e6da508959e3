package com.garvitra.sqliteeditor;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// RowManager manages the following:
//	- display of add rows user interface, data is saved in the database once user clicks save
//	- display of row selection user interface
//	- saving row changes to database
//	- adding new rows to database
//	- deleting selected rows from database

class RowManager implements DialogInterface.OnClickListener, MenuItem.OnMenuItemClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	// a number as SQL writes it, left bare in a column with no type
	private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";
	
	// UI used for adding rows
	private final View parent = G.layoutInflater.inflate(R.layout.add_rows, null);
	private final TextView textViewSql = (TextView) parent.findViewById(R.id.uiAddrowTextViewSql);
	private final LinearLayout linearLayoutRowParent = (LinearLayout) parent.findViewById(R.id.uiAddrowLinearLayoutRowParent);
	private final ImageView imageViewPrevious = (ImageView) parent.findViewById(R.id.uiAddRowImageViewPrevious);
	private final TextView textViewRowQueueNumber = (TextView) parent.findViewById(R.id.uiAddRowTextViewCurrentRow);
	private final TextView textViewRowQueueCount = (TextView) parent.findViewById(R.id.uiAddRowTextViewRowQueueCount);
	private final ImageView imageViewNext = (ImageView) parent.findViewById(R.id.uiAddRowImageViewNext);
	private final TextView textViewCancel = (TextView) parent.findViewById(R.id.uiAddRowTextViewCancel);
	private final TextView textViewSave = (TextView) parent.findViewById(R.id.uiAddRowTextViewSave);
	private final TextView textViewAddMore = (TextView) parent.findViewById(R.id.uiAddRowTextViewAddMore);
	
	// new rows added, pour into G.database if user clicks save
	private final List<String[]> rowsqueue;
	
	// dialog showing the add rows UI
	private final AlertDialog alertDialog;
	
	// currently displayed row index of rowsqueue
	private int rowQueueNumber;
	
	public RowManager(){
		alertDialog = new CustomDialogBuilder(G.context)
		.setView(parent)
		.setTitle("Add rows")
		.setCancelable(false)
		.create();
		
		// initialize rowsqueue
		rowsqueue = new ArrayList<String[]>();
	}
	
	final void hideSelectorIfShowing(){
		if(G.linearLayoutSelector.getParent() == null){
			return;
		}
		
		if(G.textViewSql != null){
			G.textViewSql.setVisibility(View.VISIBLE);
		}
		
		G.spinnerTables.setEnabled(true);
		
		// set listeners to null so onCheckedChanged is not called when select checkboxes are initially uncheck
		G.checkBoxSelect.setOnCheckedChangeListener(null);
		G.checkBoxSelectAll.setOnCheckedChangeListener(null);
		
		// uncheck checkboxes
		G.checkBoxSelect.setChecked(false);
		G.checkBoxSelectAll.setChecked(false);
			
		// remove G.linearLayoutSelector from G.linearLayoutTable
		G.linearLayoutTable.removeView(G.linearLayoutSelector);
		
		// enable column name onLongClick
		for(int index = 0 ; index < G.linearLayoutRowParent.getChildCount() ; index++){
			G.linearLayoutRowParent.getChildAt(index).findViewById(R.id.columnFieldTextViewColumn).setOnLongClickListener(G.columnManager);
		}
	}
	
	final int getRowQueueCount(){
		return rowsqueue.size();
	}
	
	private final void refreshViews(){
		G.toggleCancelSaveMenu(false);
		hideSelectorIfShowing();
		G.g3EditText.enableViews(true);
		
		// The current table is reselected and its selection handler is called directly, so the
		// views reload after the change.
		G.spinnerTables.setSelection(G.currentTableIndex, true);
		G.tablesAdapter.notifyDataSetChanged();
		G.tablesAdapter.onItemSelected(null, null, G.currentTableIndex, 0);
		
		FieldSearchManager.resetSearch();
		
		G.actionId = -1;
	}
	
	private final void saveNewRows(){
		
		G.errorLog.clear();
		
		for(int i = 0 ; i < rowsqueue.size() ; i++){
		
			// sql concatenated
			String sql = "";
			
			// values concatenated
			String values = "";
			
			// the values for the ith row
			String[] itemQueue = rowsqueue.get(i);
			
			boolean firstLoop = true;
			
			for(int x = 0 ; x < itemQueue.length ; x++){
				
				// ignore empty strings
				if(itemQueue[x].length() > 0){
			
					// if its not the first loop, concatenate ", "
					if(firstLoop){
						firstLoop = false;
					}
					else{
						sql += ", ";
						values += ", ";
					}
					
					sql += G.columnNames.get(x);
					
					// value is always string
					String value = itemQueue[x];
					
					String columnType = G.columnTypes.get(x);
					
					// quote text and blob values, escaping embedded quotes; a type naming CHAR, CLOB or
					// TEXT is a text type, as SQLite takes it, and a column with no type quotes words
					if(columnType.matches("(?i).*(CHAR|CLOB|TEXT).*|STRING|BLOB") || (columnType.length() == 0 && !value.matches(NUMBER))){
						// Quotes the value and doubles embedded quotes, e.g. O'Brien becomes
						// 'O''Brien'. Values of other types are inserted as typed, without quotes.
						value = String.format("'%s'", value.replace("'", "''"));
					}
					
					values += value;
				}
			}
			
			// Example: alias main, table t and fields a=1, b=x give "INSERT INTO main."t"(a, b)
			// VALUES(1, 'x');".
			sql = String.format("INSERT INTO %s.\"%s\"(%s) VALUES(%s);", G.databaseAliases.get(G.currentDatabaseIndex), G.tables[G.currentTableIndex], sql, values);
			
			// A failed row is logged and the loop carries on, so the rows that are left are still
			// inserted.
			try{
				G.database.execSQL(sql);
			}
			catch(SQLException ex){
				G.errorLog.add(ex.getMessage());
			}
		}
	}
	
	/**
	 * Builds one UPDATE from the on-screen field editors, skipping blob columns. An
	 * SQLiteException is not caught here and reaches proceed.
	 */
	private final void saveRowChanges(){
		String sql = String.format("UPDATE %s.\"%s\" SET ", G.databaseAliases.get(G.currentDatabaseIndex), G.tables[G.currentTableIndex]);
		
		boolean firstColumn = true;
		
		for(int x = 0 ; x < G.columnNames.size() ; x++){
			String columnType = G.columnTypes.get(x);
			
			// blob not yet supported
			if(columnType.equalsIgnoreCase("blob")){
				continue;
			}
			
			LinearLayout linearLayoutColumn = (LinearLayout) G.linearLayoutRowParent.getChildAt(x);
			EditText editTextField = (EditText) linearLayoutColumn.findViewById(R.id.columnFieldEditTextField);
			String value = editTextField.getText().toString();
			
			if(value.length() == 0){
				// Unlike saveNewRows, an empty field writes SQL NULL here instead of being left
				// out.
				value = "null";
			}
			// text types as in saveNewRows
			else if(columnType.matches("(?i).*(CHAR|CLOB|TEXT).*|STRING") || (columnType.length() == 0 && !value.matches(NUMBER))){
				value = String.format("'%s'", value.replace("'", "''"));
			}
			
			// separate assignments with ", "
			if(firstColumn){
				firstColumn = false;
			}
			else{
				sql += ", ";
			}
			
			sql += "\"" + G.columnNames.get(x) + "\"=" + value;
		}
		
		// Example: "UPDATE main."t" SET "a"=1, "b"='x' WHERE <clause>;".
		sql += " WHERE " + G.getWhereClause() + ";";
		
		G.database.execSQL(sql);
	}
	
	private final void showAddRowUI(){
		
		textViewCancel.setOnClickListener(this);
		textViewAddMore.setOnClickListener(this);
		textViewSave.setOnClickListener(this);
		imageViewPrevious.setOnClickListener(this);
		imageViewNext.setOnClickListener(this);
		
		if(textViewSql != null){
			textViewSql.setText(Html.fromHtml("<b>Sql:</b> " + TextUtils.htmlEncode(G.tableSql)));
		}
		
		// Each time the dialog opens it starts with exactly one empty row, shown at position 0.
		rowsqueue.clear();
		
		// init
		addNewRowToQueue();
		
		rowQueueNumber = 0;

		EditText firstEditTextField = null;

		linearLayoutRowParent.removeAllViews();

		// One column_field view is added per column, so child x matches column x. updateFieldsUi
		// and updateRowsQueue depend on that order.
		for(int x = 0 ; x < G.columnNames.size() ; x++){
			
			// This local parent shadows the dialog's parent field.
			View parent = G.layoutInflater.inflate(R.layout.column_field, null);
			TextView textView = (TextView) parent.findViewById(R.id.columnFieldTextViewColumn);
			EditText editTextField = (EditText) parent.findViewById(R.id.columnFieldEditTextField);
			
			textView.setText(G.columnNames.get(x));
			editTextField.setHint(G.columnTypes.get(x));

			// pad the first field at the top
			if(x == 0){
				firstEditTextField = (EditText) parent.findViewById(R.id.columnFieldEditTextField);
				firstEditTextField.setPadding(0, 10, 0, 0);
			}

			linearLayoutRowParent.addView(parent);
		}
		
		updateFieldsUi();
		
		// Focus is requested only after the dialog is shown.
		alertDialog.show();
		
		// focus the first field
		if(firstEditTextField != null){
			firstEditTextField.requestFocus();
		}

		G.showSoftInput();
	}
	
	private final void showSelector(){
		
		// Gives G.resetSelections one entry per cursor row, and deleteSelectedRows walks those
		// entries by cursor position.
		G.resetSelections(G.cursor.getCount());
		
		if(G.textViewSql != null){
			G.textViewSql.setVisibility(View.GONE);
		}
		G.spinnerTables.setEnabled(false);
		
		if(G.isLiteVersion){ 
			G.textViewRowSelectionCount.setText("(0)");
			// In the lite version, select all is enabled only when the table has fewer than 5
			// rows.
			G.checkBoxSelectAll.setEnabled(G.cursor.getCount() < 5);
		}

		// Inserted at child index 2. hideSelectorIfShowing checks whether the selector is attached
		// by looking at its parent.
		G.linearLayoutTable.addView(G.linearLayoutSelector, 2);

		// display linearLayoutSelector outside the left bounds for the initial value
		float initialValue = 0;
		// Starts one screen width to the left of the screen and slides to x = 0 over 450 ms.
		initialValue -= G.displayMetrics.widthPixels;
		G.linearLayoutSelector.setX(initialValue);

		ObjectAnimator animation = ObjectAnimator.ofFloat(G.linearLayoutSelector, "x", 0);
		animation.setDuration(450).start();

		// Checkbox listeners are attached only while the selector is showing.
		// hideSelectorIfShowing removes them again.
		G.checkBoxSelectAll.setOnCheckedChangeListener(this);
		G.checkBoxSelect.setOnCheckedChangeListener(this);

		// disable column name onLongClick and remove textWatcher from field editors
		for(int i = 0 ; i < G.linearLayoutRowParent.getChildCount() ; i++){
			// disable column name onLongClick
			View view = G.linearLayoutRowParent.getChildAt(i);
			view.findViewById(R.id.columnFieldTextViewColumn).setOnLongClickListener(null);

			EditText editTextField = (EditText) view.findViewById(R.id.columnFieldEditTextField);
			editTextField.removeTextChangedListener(G.uiManager);
		}
	}
	
	private final void updateFieldsUi(){
		String[] values = rowsqueue.get(rowQueueNumber);
		
		for(int x = 0 ; x < values.length ; x++){
			View view = linearLayoutRowParent.getChildAt(x);
			EditText editText = (EditText) view.findViewById(R.id.columnFieldEditTextField);
			editText.setText(values[x]);
		}
		
		// Example: with 3 queued rows and rowQueueNumber 1, this shows "2" of "3" and enables both
		// arrows.
		imageViewPrevious.setEnabled(rowQueueNumber > 0);
		textViewRowQueueNumber.setText(rowQueueNumber + 1 + "");
		textViewRowQueueCount.setText(rowsqueue.size() + "");
		imageViewNext.setEnabled(rowQueueNumber < rowsqueue.size() - 1);
	}
	
	/**
	 * Copies the visible fields into the current queue array in place. It must run before
	 * rowQueueNumber changes, or the edits on screen are lost.
	 */
	private final void updateRowsQueue(){
		String[] values = rowsqueue.get(rowQueueNumber);
		
		for(int x = 0 ; x < linearLayoutRowParent.getChildCount() ; x++){
			View view = linearLayoutRowParent.getChildAt(x);
			EditText editText = (EditText) view.findViewById(R.id.columnFieldEditTextField);
			values[x] = editText.getText().toString();
		}
	}
	
	private final void addNewRowToQueue(){
		String[] values = new String[G.columnNames.size()];
		rowsqueue.add(values);
	}
	
	private final void addMore(){
		
		updateRowsQueue();
    	
		addNewRowToQueue();
    	
    	rowQueueNumber = rowsqueue.size() - 1;
    	
    	updateFieldsUi();
	}
	
	private final void deleteSelectedRows(){

		for(int index = 0 ; index < G.selections.size() ; index++){
			if(G.selections.get(index)){
				// The cursor is moved to each checked row before G.getWhereClause is called, so
				// the DELETE is built while that row is the current cursor position.
				G.cursor.moveToPosition(index);
				String sql = String.format("DELETE FROM %s.\"%s\" WHERE %s;", G.databaseAliases.get(G.currentDatabaseIndex), G.tables[G.currentTableIndex], G.getWhereClause());

				try{
					G.database.execSQL(sql);
				}
				catch(SQLiteException ex){
					G.errorLog.add(ex.getMessage());
				}
			}
		}
	}
	
	private final void proceed(){
		
		G.errorLog.clear();
		
		// The database update runs only if doAction returns without throwing. Failures that
		// saveNewRows and deleteSelectedRows log in G.errorLog do not stop it.
		try{
			doAction();
			G.filesUpdater.updateDatabase(G.currentDatabaseIndex, new UpdateCallback());
		}
		catch(SQLiteException ex){
			G.showMessageDialog("Encountered error", ex.getMessage(), this);
		}
	}
	
	private final void doAction(){
		switch (G.actionId) {
			// save row changes
			case G.ACTION_UPDATE_ROW:{
				saveRowChanges();
				break;				
			}
			
			// delete selected rows
			case G.ACTION_DELETE_ROWS:{					
				deleteSelectedRows();
				break;					
			}
			
			// add new rows
			case G.ACTION_ADD_ROWS:{
				saveNewRows();
				break;
			}
		}
	}

	class UpdateCallback implements FilesUpdater.CallBackHandler{
		@Override
		public void onUpdateFinished() {
			// Tables are reloaded even when G.showSuccess returns false. Only refreshViews is
			// skipped then.
			G.databaseManager.getTables();
			
			if(!G.showSuccess()){
				return;
			}
			
			refreshViews();
		}

		@Override
		public void onUpdateFailed() {
		}
	}
	
	class BackupFailedDialogListener implements DialogInterface.OnClickListener{
    	/**
    	 * Unlike onClick, there is no neutral branch here: every button except negative goes ahead
    	 * with the action.
    	 */
    	@Override
		public void onClick(DialogInterface dialog, int which){
    		if(which == DialogInterface.BUTTON_NEGATIVE){
				// if cancelling out of a new row, reset actionId to default (i.e. -1)
    			if(G.actionId == G.ACTION_ADD_ROWS){
    				G.actionId = -1;
    			}
    		}
    		else{
    			proceed();
    		}
    	}
    	
    	public BackupFailedDialogListener(){}
    }
	
	@Override // confirmation dialog buttons
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_NEGATIVE){
			// if cancelling out of a new row, reset actionId to default (i.e. -1)
			if(G.actionId == G.ACTION_ADD_ROWS){
				G.actionId = -1;
			}
		}
		
		else if(which == DialogInterface.BUTTON_NEUTRAL){
			refreshViews();
		}
		
		else{
			proceed();
		}
	}
	
	@Override // row selection checkboxes
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// if the current row checkbox is clicked
		if(buttonView.getId() == R.id.selectModeCheckBoxSelect){
			if(isChecked && G.isLiteVersion && G.selectionCount >= 3){
				G.showErrorDialog("Lite version can only delete upto 3 rows at a time");
				// The listener is removed around the rollback so unchecking does not call back in
				// and decrement the count for a selection that was never counted.
				buttonView.setOnCheckedChangeListener(null);
				buttonView.setChecked(false);
				buttonView.setOnCheckedChangeListener(this);
			}
			else{
				G.selections.set(G.currentRowIndex, isChecked);
				// The count is adjusted by one per event, so it stays right only if every check
				// and uncheck of this box reaches this branch.
				G.selectionCount = (isChecked) ? G.selectionCount + 1 : G.selectionCount - 1;
				G.textViewRowSelectionCount.setText("(" + G.selectionCount + ")");
			}
		}
		
		// if checkboxSelectAll is clicked
		else{
			// Select all overwrites every entry and sets the count to the list size.
			// checkBoxSelect is updated with its listener removed so the single-row branch does
			// not change the count a second time.
			Collections.fill(G.selections, isChecked);
			G.selectionCount = (isChecked) ? G.selections.size() : 0;
			G.textViewRowSelectionCount.setText("(" + G.selectionCount + ")");
			G.checkBoxSelect.setOnCheckedChangeListener(null);
			G.checkBoxSelect.setChecked(isChecked);
			G.checkBoxSelect.setOnCheckedChangeListener(this);
		}
	}
	
	@Override // addMore, prev and next
	public void onClick(View view) {
		int id = view.getId();
		
		if(id == R.id.uiAddRowImageViewPrevious){
			updateRowsQueue();
			rowQueueNumber--;
			updateFieldsUi();
		}
		
		else if(id == R.id.uiAddRowImageViewNext){
			updateRowsQueue();
			rowQueueNumber++;
			updateFieldsUi();
		}
		
		else if(id == R.id.uiAddRowTextViewCancel){
			G.actionId = -1;
			alertDialog.dismiss();
		}
		
		else if(id == R.id.uiAddRowTextViewAddMore){
			// The check runs before adding, so the lite version holds at most 3 queued rows.
			if(G.isLiteVersion && rowsqueue.size() >= 3){
				G.showErrorDialog("Lite version can only add upto 3 rows at once");
			}
			else{
				addMore();
			}
		}
		
		else if(id == R.id.uiAddRowTextViewSave){
			// The visible row is saved into the queue before the dialog closes, so it is included
			// in the count and the insert.
			updateRowsQueue();
			alertDialog.dismiss();
			
			String row = rowsqueue.size() > 1? "rows" : "row";
			
			String title = "Add Rows";
			String message = String.format("Add <b>%s</b> %s?", rowsqueue.size(), row);
			G.showConfirmationDialog(title, message, this);
		}
	}
	
	@Override // menuCancel & menuDelete & menuAdd
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		
		if(itemId == R.id.menuCancel){
			String title = null;
			String message = null;
    		
    		switch (G.actionId) {
				// save row changes
				case G.ACTION_UPDATE_ROW:{
					title = "Update Row";
					message = "Save row changes?";
					break;
				}
				
				// delete selected rows
				case G.ACTION_DELETE_ROWS:{					
					// With nothing selected no dialog is shown.
					if(G.selectionCount == 0){
						return true;
					}
					
					title = "Delete Rows";
					String row = G.selectionCount > 1? "rows" : "row";
					message = String.format("Delete %s %s?", G.selectionCount, row);
					break;
				}
					
				default:
	    			break;
			}
    		
    		G.showConfirmationDialog(title, message, this);
		}
		
		else if(itemId == R.id.menuDelete){
			G.actionId = G.ACTION_DELETE_ROWS;
    		// While in delete mode, the cancel menu item becomes the delete confirmation.
    		G.menu.findItem(R.id.menuCancel).setTitle("delete").setOnMenuItemClickListener(this);
    		G.toggleCancelSaveMenu(true);
			showSelector();
		}
		
		else if(itemId == R.id.menuAdd){
			G.actionId = G.ACTION_ADD_ROWS;
			showAddRowUI();
		}
		
		return true;
	}
}
