package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance is the listener for the menu item, both dialogs and both column lists, and it tells
 * callers apart by comparing the parent or dialog it receives.
 */
class CopyColumnsManager implements MenuItem.OnMenuItemClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener{
	private final View view = G.layoutInflater.inflate(R.layout.copy_columns, null);
	private Cursor cursor;
	private int lastIndexBeforeCopy;
	//providing checkable behavior for list of columns
	private class CheckableColumn extends LinearLayout implements Checkable{
		
		//these 2 textviews - tvName and tvNumber both used by this class
		//one is the column name (tvName) and other is where the serial number 
		//of copy order of column is displayed(tvNumber)
		private LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		private TextView tvName;
		private TextView tvNumber;	
		private boolean isSource;
		CheckableColumn(boolean isSrc) {
			super(G.context);	
			isSource = isSrc;
			setPadding(2, 2, 2, 2);
			tvName = new TextView(G.context);					
			nameLp.weight = 1;					
			tvName.setId(R.id.selectableColumnName);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[1]);
			addView(tvName, nameLp);
						
			tvNumber =new TextView(G.context);
			tvNumber.setId(R.id.selectableColumnNumber);
			tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[1]);
			addView(tvNumber,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
		}
		@Override
		public boolean isChecked() {			
			// The checked state is read from whether a number is shown, so it always matches the
			// last setChecked call.
			return tvNumber.length()>0;
		}

		@Override
		public void setChecked(boolean checked) {
			// State comes from the selection list rather than the argument, so the list must be
			// updated before this runs. The number is the 1-based position in the list: with
			// selection [id, name], the row "name" shows 2, and an unselected row gets null text
			// and reads unchecked.
			List<String> selection = isSource ? srcSelection : dstSelection;
			int selectionIndex = selection.indexOf(tvName.getText().toString());			
			String numberToShow = selectionIndex!=-1?String.valueOf(selectionIndex+1):null;			
			tvNumber.setText(numberToShow);
		}

		@Override
		public void toggle() {
			setChecked(!isChecked());
		}		
	}
		
	private String[] srcColumns;
	private String[] dstColumns;
	private class ColumnsAdapter extends BaseAdapter { 
	   private boolean isSource;
		ColumnsAdapter(boolean isSrc) {
			isSource = isSrc;
		}

       @Override
        public int getCount() {
    	   // Stays at zero rows until a table has been chosen on that side, because the column
    	   // arrays start out null.
    	   return isSource ? (srcColumns == null ? 0 : srcColumns.length) : (dstColumns == null ? 0 : dstColumns.length);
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
        	// Recycled rows can be cast because this adapter only ever creates CheckableColumn
        	// views.
        	CheckableColumn view = (CheckableColumn) convertView;
            if (view == null) {
            	view = new CheckableColumn(isSource);
            }
            view.setId(position);
            TextView tv = (TextView) view.findViewById(R.id.selectableColumnName);            
            String column = isSource ? srcColumns[position] : dstColumns[position];
            tv.setText(column);
            // The lookup is by column name, so the row's number is recomputed from the selection
            // on every redraw.
            int index = isSource ? srcSelection.indexOf(column) : dstSelection.indexOf(column);
            view.setChecked(index!=-1);
        	return view;
        }
    }	
		
	private String dstTable;
	private String srcTable;
	private List<String> srcTables = new ArrayList<String>();
	private List<String> dstTables = new ArrayList<String>();
	private List<String> srcSelection = new ArrayList<String>();
	private List<String> dstSelection = new ArrayList<String>();

	private TextView tvSqlSrc = (TextView) view.findViewById(R.id.copyColumnsTextViewSourceSql);
	private TextView tvSqlDst = (TextView) view.findViewById(R.id.copyColumnsTextViewDestSql);

	private Spinner spinnerSrcTable = (Spinner) view.findViewById(R.id.copyColumnsSpinnerSourceTables);
	private Spinner spinnerDstTable = (Spinner) view.findViewById(R.id.copyColumnsSpinnerDestTables);
	private Spinner spinnerSrcDatabase = (Spinner) view.findViewById(R.id.copyColumnsSpinnerSourceDatabase);
	private Spinner spinnerDstDatabase = (Spinner) view.findViewById(R.id.copyColumnsSpinnerDestDatabase);

	private ListView listViewSrc = (ListView) view.findViewById(R.id.copyColumnsListViewSource);
	private ListView listViewDst = (ListView) view.findViewById(R.id.copyColumnsListViewDest);

	private final AdapterView.OnItemSelectedListener tableSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, long id) {
			boolean isSource = parent==spinnerSrcTable; 
			// the table list of the database picker may still be open
			closeCursorIfNotNull();
			// The position indexes srcTables or dstTables because each table spinner's
			// ArrayAdapter wraps that same list.
			String newTable = (isSource ? srcTables : dstTables).get(position);
			if(isSource){
				// The alias is read from the text shown by the database spinner, then prefixed to
				// the table name, for example "main.users", which is later used in the INSERT.
				String selectedDb = ((TextView) spinnerSrcDatabase.getSelectedView()).getText().toString();
				srcTable = String.format("%s.%s", selectedDb, newTable);
				cursor = G.database.rawQuery(
						String.format("select sql from %s.sqlite_master where " +
								"type='table' and name=?;",selectedDb)		
						, new String[]{newTable});
				
				cursor.moveToFirst();
				// Column 0 is the table's CREATE statement stored in sqlite_master.
				String sql =cursor.getString(0); 				
				tvSqlSrc.setText(Html.fromHtml(String.format("<b>Sql:</>\t%s", sql)));
				
				closeCursorIfNotNull();
				cursor = G.database.rawQuery(
						String.format("PRAGMA %s.table_info(\"%s\");",selectedDb, newTable)		
						, null);
				String[] columns = new String[cursor.getCount()];
				for(int i=0;i<cursor.getCount();i++){
					cursor.moveToPosition(i);
					columns[i] = cursor.getString(1);
				}
				srcColumns = columns;
				
				// Any earlier selection named columns of the previous table, so it is cleared
				// before the list is redrawn.
				srcSelection.clear();
				((BaseAdapter)listViewSrc.getAdapter()).notifyDataSetChanged();
			}else{
				String selectedDb = ((TextView) spinnerDstDatabase.getSelectedView()).getText().toString();
				dstTable = String.format("%s.%s", selectedDb, newTable);				
				cursor = G.database.rawQuery(
						String.format("select sql from %s.sqlite_master where " +
								"type='table' and name=?;",selectedDb)		
						, new String[]{newTable});
				cursor.moveToFirst();
				String sql =cursor.getString(0);
				tvSqlDst.setText(Html.fromHtml(String.format("<b>Sql:</>\t%s",sql)));
				
				closeCursorIfNotNull();
				cursor = G.database.rawQuery(
						String.format("PRAGMA %s.table_info(\"%s\");",selectedDb, newTable)		
						, null);
				String[] columns = new String[cursor.getCount()];
				for(int i=0;i<cursor.getCount();i++){
					cursor.moveToPosition(i);
					columns[i] = cursor.getString(1);
				}
				dstColumns = columns;				

				dstSelection.clear();
				((BaseAdapter)listViewDst.getAdapter()).notifyDataSetChanged();				
			}
			cursor.close();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private final AdapterView.OnItemSelectedListener databaseSelectedListener	= new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, long id) {
			boolean isSrc = parent==spinnerSrcDatabase; 
			// The position maps into G.databaseAliases because both database spinners are given
			// adapters over that list.
			String newDb = G.databaseAliases.get(position);
			List<String> tables = isSrc ? srcTables : dstTables;
			// The list is cleared in place because the table spinner's adapter holds this same
			// object, and notifyDataSetChanged below makes the spinner show the new names.
			tables.clear();
			closeCursorIfNotNull();			
			cursor =G.database.rawQuery(
					String.format("select name from %s.sqlite_master where " +
							"type='table';", newDb), null);
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				tables.add(cursor.getString(0));
			}
			Spinner spinner = isSrc ? spinnerSrcTable : spinnerDstTable;
			BaseAdapter adapter = (BaseAdapter) spinner.getAdapter();
			adapter.notifyDataSetChanged();
			// Selecting the first table triggers tableSelectedListener, which loads that table's
			// SQL and columns; the spinner stays silent when it already stood at 0, so it is also
			// called here.
			spinner.setSelection(tables.size()==0 ? -1 : 0, true);			
			if (tables.size() > 0)
				tableSelectedListener.onItemSelected(spinner, null, 0, 0);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private final AlertDialog copyColumnsDialog = new CustomDialogBuilder(G.context)
	.setCancelable(false)
	.setTitle("Copy Columns")
	.setView(view)
	.setNegativeButton("Cancel", this)
	.setPositiveButton("Copy", this)
	.create();
	
	/**
	 * Closing before each new query keeps a single open cursor across both listeners.
	 */
	private final void closeCursorIfNotNull(){
		if(cursor!=null) cursor.close();
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		G.actionId = G.ACTION_COPY_COLUMNS;
		
		// Listeners are attached before the adapters are set, so the first automatic selection of
		// each spinner already reaches them.
		spinnerSrcDatabase.setOnItemSelectedListener(databaseSelectedListener);
		spinnerDstDatabase.setOnItemSelectedListener(databaseSelectedListener);
		spinnerSrcTable.setOnItemSelectedListener(tableSelectedListener);
		spinnerDstTable.setOnItemSelectedListener(tableSelectedListener);
		
		spinnerSrcDatabase.setAdapter(new ArrayAdapter<String>(G.context,  R.layout.textview_medium, G.databaseAliases));
		spinnerDstDatabase.setAdapter(new ArrayAdapter<String>(G.context,  R.layout.textview_medium, G.databaseAliases));
		
		// The last database's tables are dropped, so the table pickers do not fire for them.
		srcTables.clear();
		dstTables.clear();
		spinnerSrcTable.setAdapter(new ArrayAdapter<String>(G.context,  R.layout.textview_medium, srcTables));
		spinnerDstTable.setAdapter(new ArrayAdapter<String>(G.context,  R.layout.textview_medium, dstTables));
	
		listViewSrc.setAdapter(new ColumnsAdapter(true));
		listViewDst.setAdapter(new ColumnsAdapter(false));
		
		listViewSrc.setOnItemClickListener(this);
		listViewDst.setOnItemClickListener(this);

		// Buttons exist only once the dialog is shown, so their layout is set afterwards. A weight
		// of 0.5 each splits the button row evenly.
		copyColumnsDialog.show();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight =0.5f;
		copyColumnsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setLayoutParams(lp);
		copyColumnsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(lp);
		return false;
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {		
		CheckableColumn chkTV = (CheckableColumn)view;
		boolean isSrc = parent==listViewSrc; 
		List<String> selection = isSrc ? srcSelection : dstSelection;
		// Once two columns are chosen on a side, further additions are refused, but unchecking a
		// column still goes through.
		if(G.isLiteVersion
				&&!chkTV.isChecked()
				&&selection.size()>=2){
			G.showErrorDialog("Lite version can only copy upto 2 columns at a time");	
		}else{
			// New picks are appended, so click order is copy order: the first source pick fills
			// the first destination pick.
			String column = isSrc ? srcColumns[position] :dstColumns[position];
			if(chkTV.isChecked()){				
				selection.remove(column);
			}else{				
				selection.add(column);
			}
			((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
		}
	}	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel on either dialog ends the action. Confirmation was opened with this as its
		// listener, so the second positive click arrives with dialog equal to
		// G.confirmationDialog.
		if(which==AlertDialog.BUTTON_NEGATIVE){
			G.actionId = -1;
		}else if((dialog==G.confirmationDialog)){
			proceed();
		}else{
			showConfirmation();
		}
	}
	private final void refreshViews(){
		G.databaseManager.getCursor(G.tables[G.currentTableIndex]);		
		// The row count is taken before the insert and lastIndexBeforeCopy is that count minus 1.
		// With 10 rows before the copy it is 9 and the view moves to row 10, the first copied row.
		// If the count after the copy is still 10, it falls back to row 9.
		int newPosition = lastIndexBeforeCopy+1;
		if(newPosition>=G.cursor.getCount()){
			newPosition = lastIndexBeforeCopy;
		}
		G.uiManager.displayTableRow(G.currentTableIndex, newPosition);
		FieldSearchManager.resetSearch();
		G.actionId = -1;	
	}
	private final void proceed(){
		// The log is cleared first so only entries from this copy remain.
		G.errorLog.clear();
		try {
			doAction();
			FilesUpdater.CallBackHandler callback = new FilesUpdater.CallBackHandler() {
				@Override
				public void onUpdateFinished() {
					G.databaseManager.getTables();
					G.showSuccess();
					refreshViews();
				}				
				@Override
				public void onUpdateFailed() {}
			};
			// Tables and views are refreshed only from the callback, once every database update
			// has finished.
			G.filesUpdater.updateAllDatabases(callback);
		}catch (SQLiteException e) {
			G.actionId = -1;
			G.showErrorDialog(e.getMessage());
		}
	}
	private void doAction(){
		// This must run before the insert so refreshViews knows where the newly appended rows
		// begin.
		lastIndexBeforeCopy = G.cursor.getCount()-1;
		// Both table names already carry their database prefix, and the two selections must be
		// equal in length, or SQLite rejects the statement.
		G.database.execSQL(String.format("INSERT INTO %s(%s) SELECT %s FROM %s;", 
				dstTable, G.getListAsString(dstSelection), G.getListAsString(srcSelection), srcTable));				
	}
	private final void showConfirmation(){
		G.showConfirmationDialog("Copy columns",
				String.format("Copy <b>%s(%s)</b> to <b>%s(%s)?"
				,srcTable, G.getArrayAsString(srcSelection.toArray()), dstTable, 
				G.getArrayAsString(dstSelection.toArray()))
				, this);
	}
}
