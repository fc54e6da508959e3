/*
 * Spinner adapters for databases and tables, linked through G. Selecting a database records its
 * index, reloads the table list, moves the table spinner to 0 and loads the first table directly.
 * Selecting a table loads its info, shows its SQL and displays a row chosen by the pending action.
 * Both reset the field search afterwards.
 */
package com.garvitra.sqliteeditor;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

class Adapters {
	static class DatabasesAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The index is stored in G before the tables are reloaded.
			G.currentDatabaseIndex = position;
			G.databaseManager.getTables();
			G.tablesAdapter.notifyDataSetChanged();
			G.spinnerTables.setSelection(0, true);
			// the spinner stays silent when it already stood at 0, so the first table is loaded here
			if (G.tables.length > 0)
				G.tablesAdapter.onItemSelected(null, null, 0, 0);
			FieldSearchManager.resetSearch();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			/* reload the tables of the currently selected database */
			onItemSelected(null, null, G.currentDatabaseIndex, 0);
		}

		@Override
		public int getCount() {
			return G.databaseAliases.size();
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
		public View getView(int position, View convertedView, ViewGroup parent) {
			// A recycled view is reused; otherwise the row layout is inflated without a parent.
			final TextView tv = (TextView) (convertedView != null? convertedView : G.layoutInflater.inflate(R.layout.textview_medium, null));
			String alias = G.databaseAliases.get(position);
			
			// Only the first entry shows the file name, cut at its first dot. For example, alias
			// "main" with file "shop.db" shows "main(shop)", and "a.b.db" yields "a".
			if (position == 0) { /* display actual file name along with the alias in parentheses */ 
				final String fileName = G.selectedFile.getName();
				final int dotPosition = fileName.indexOf(".");
				final String actualName = dotPosition > -1? fileName.substring(0, dotPosition) : fileName;
				
				alias = String.format("%s(%s)", alias, actualName);
			}
			
			tv.setText(alias);
			return tv;
		}
		
		public DatabasesAdapter() {
		}
	}
	
	static class TablesAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			G.databaseManager.getTableInfo(position);
			// The SQL view may not exist yet, so it is updated only when present.
			if (G.textViewSql != null) G.textViewSql.setText(Html.fromHtml("<b>Sql:</b> " + G.tableSql));
			
			int displayedId = 0;
			// The displayed row depends on the last action. After an update it stays on the
			// current row, and after a delete it goes to 0. After adding rows it shows count minus
			// successes, e.g. 12 rows with 3 added gives 9, the first of the last 3 rows. Any
			// other action shows row 0.
			switch (G.actionId) {
			case G.ACTION_UPDATE_ROW:
				displayedId = G.currentRowIndex;
				break;
			case G.ACTION_DELETE_ROWS:
				displayedId = 0;
				break;
			case G.ACTION_ADD_ROWS:
				displayedId = G.cursor.getCount() - G.successCount;
				break;
			}
			
			G.uiManager.displayTableRow(position, displayedId);
			FieldSearchManager.resetSearch();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		@Override
		public int getCount() {
			// Before any tables are loaded, the count is 0.
			return G.tables == null? 0 : G.tables.length;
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
		public View getView(int position, View convertedView, ViewGroup parent) {
			final TextView tv = (TextView) (convertedView != null? convertedView : G.layoutInflater.inflate(R.layout.textview_medium, null));
			tv.setText(G.tables[position]);
			return tv;
		}
		
		public TablesAdapter() {
		}
	}
}
