/*
 * Searches the rows of a shared cursor for a text fragment, or for null fields when the null
 * checkbox is ticked, and steps through the matching rows. A click starts a background scan that
 * records matching cursor positions, then shows and highlights the first match; later clicks cycle
 * through them until a text edit, checkbox change or resetSearch raises the newSearch flag and
 * forces a fresh scan.
 */
package com.garvitra.sqliteeditor;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

class FieldSearchManager implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {
	private int currentListIndex;
	private List<Integer> foundIndexes = new ArrayList<Integer>();
	private ProgressDialog progressDialog;
	/**
	 * Static, so resetSearch and every instance's listeners share one flag.
	 */
	private static boolean newSearch=true;
	private String searchThis;
	private int savedIndex;

	/**
	 * Applies the same matching rule as foundInRow to the row now shown, focusing the first
	 * matching field and selecting the found substring; in null mode it only focuses the field.
	 */
	void highlightFoundText() {
		for (int i = 0; i < G.columnNames.size(); i++) {
			// Skips a leading row-id column when present, so column 0 reads cursor column 1.
			String currentRowValue = G.cursor.getString(G.cursorContainsRowId ? i+1 : i);
			EditText editText = (EditText) G.linearLayoutRowParent.getChildAt(i).findViewById(R.id.columnFieldEditTextField);
			if (searchThis == null) {
				if (currentRowValue == null) {
					editText.requestFocus();
					return;
				}
			}
			else if (currentRowValue != null) {
				int found = currentRowValue.indexOf(searchThis);
				if (found>-1) {
					editText.requestFocus();
					editText.setSelection(found, found + searchThis.length());
					return;
				}
			}
		}
	}

	static void resetSearch() {
		newSearch = true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		newSearch = true;
	}
	@Override	public void afterTextChanged(Editable s) {}
	@Override	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		newSearch = true;
	}
	@Override
	public void onClick(View v) {
		// An empty result list also forces a rescan, so a search that found nothing reruns on each
		// click.
		if (newSearch || foundIndexes.isEmpty()) {
			searchThis = G.checkBoxSearchNull.isChecked() ? null : G.editTextSearchBox.getText().toString();
			if (searchThis != null && searchThis.length() == 0) {
				G.toast("enter value to search for");
				return;
			}
			FieldSearcher fieldSearcher = new FieldSearcher();
			fieldSearcher.execute(searchThis);
		} else {
			// step through the matches of the previous search, wrapping around at the end
			try {
				G.uiManager.displayCurrentTableRow(foundIndexes.get(currentListIndex++));
			}
			catch (IndexOutOfBoundsException e) {
				currentListIndex = 0;
				G.uiManager.displayCurrentTableRow(foundIndexes.get(currentListIndex++));
			}
			highlightFoundText();
		}
	}

	class FieldSearcher extends AsyncTask<String, Void, Boolean> {
		protected void onPreExecute() {
			// The scan moves the shared cursor, so its position is saved here and restored when
			// nothing matches.
			savedIndex = G.cursor.getPosition();
			progressDialog = ProgressDialog.show(G.context, "Search in Progress...","Please wait...", true);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			foundIndexes.clear();
			if (!G.cursor.moveToFirst()) {
				// An empty cursor leaves foundIndexes empty, which onPostExecute reports as
				// nothing found.
				return true;
			}
			do {
				if (foundInRow()) {
					foundIndexes.add(G.cursor.getPosition());
				}
			} while (G.cursor.moveToNext());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			newSearch = false;
			if (foundIndexes.size() == 0) {
				G.toast("nothing found");
				G.cursor.moveToPosition(savedIndex);
				return;
			}
			String found = (foundIndexes.size() == 1 ? "row" : "rows") ;
			G.toast(String.format("%s %s found", foundIndexes.size(), found));
			// The first match is shown now, so the next click goes on to the second.
			currentListIndex = 1;
			G.uiManager.displayCurrentTableRow(foundIndexes.get(0));
			highlightFoundText();
		}

		/**
		 * Returns true at the first column containing searchThis, or in null mode at the first
		 * null column.
		 */
		boolean foundInRow() {
			for (int i = 0; i < G.columnNames.size(); i++) {
				String currentRowValue = G.cursor.getString(G.cursorContainsRowId ? i+1 : i);
				if (searchThis != null) {
					if (currentRowValue != null && currentRowValue.contains(searchThis)) {
						return true;
					}
				}
				else {
					if (currentRowValue == null) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
