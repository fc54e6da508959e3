/*
 * Shows one row of the current table as a vertical list of column/field views, and handles edits,
 * long-clicks and blob links. displayTableRow reloads the table info; displayCurrentTableRow then
 * moves G.cursor, matches the field views to the column count, fills them and updates the
 * navigator. Typing into a field switches to row-update mode with Save shown. A blob link opens a
 * file picker; the chosen file arrives through the activity's onActivityResult at
 * saveBlobToSelectedFile, and the blob field holds the bytes in between.
 */
package com.garvitra.sqliteeditor;

import android.database.sqlite.SQLiteException;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class UserInterfaceManager implements TextWatcher, View.OnLongClickListener, MenuItem.OnMenuItemClickListener,
		View.OnClickListener {

	/**
	 * Holds the bytes last read or clicked; saveBlobToSelectedFile writes whatever it holds.
	 */
	private byte[] blob;

	public UserInterfaceManager() {
	}

	void displayTableRow(int tableIndex, int rowIndex) {
		G.databaseManager.getTableInfo(tableIndex);
		displayCurrentTableRow(rowIndex);
	}

	/**
	 * A position outside the cursor, such as 5 on a 5-row cursor or -1, sets currentRowIndex to
	 * -1, which empties and disables the fields. Views are resized before they are filled because
	 * refreshRowView finds children by column index.
	 */
	void displayCurrentTableRow(int row) {
		if (G.cursor.moveToPosition(row))
			G.currentRowIndex = row;
		else
			G.currentRowIndex = -1;

		prepareColumnAndFieldViews();

		refreshRowView();

		refreshNavigatorButtons();
	}

	void updateCheckboxIfInSelectionMode() {
		if (G.linearLayoutSelector.getParent() != null) {
			// if event listeners remain set, they would be fired since we
			// are setting value programmatically
			G.checkBoxSelect.setOnCheckedChangeListener(null);

			G.checkBoxSelect.setChecked(G.selections.get(G.currentRowIndex));

			// replace listener
			G.checkBoxSelect.setOnCheckedChangeListener(G.rowManager);
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Offers a single Set version item, disabled while another action is pending, and consumes the
	 * long click.
	 */
	@Override
	public boolean onLongClick(View v) {
		PopupMenu popupMenu = new PopupMenu(G.context, v);
		popupMenu.getMenu()
				.add(0, R.id.menuSetVersion, 0, "Set version")
				.setEnabled(G.actionId == -1)
				.setOnMenuItemClickListener(this);
		popupMenu.show();
		return true;
	}

	/**
	 * Writes blob through a buffered stream and shows any exception's message in a dialog. The
	 * stream is closed in finally, where a close failure is ignored. A null file does nothing.
	 */
	void saveBlobToSelectedFile(File file) {
		if (file != null) {
			BufferedOutputStream output = null;
			try {
				output = new BufferedOutputStream(new FileOutputStream(file));
				output.write(blob);
				output.flush();
				G.toast("saved blob");
			} catch (Exception e) {
				G.showErrorDialog(
						"while saving blob: " + e.getMessage());
			} finally {
				if (output != null)
					try {
						output.close();
					} catch (IOException ioe) {
					}
			}
		}
	}

	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.menuRenameColumn) {
			G.actionId = G.ACTION_RENAME_COLUMN;
			G.g3EditText.showAsColumn();
		} else if (itemId == R.id.menuSetVersion) {
			G.actionId = G.ACTION_SET_VERSION;
			G.g3EditText.showAsDatabaseVersion();
		} else if (itemId == R.id.menuCancel) {
			// Here menuCancel confirms the version change. With version 3 and 4 typed, it asks
			// "Set database version from <b>3</b> to <b>4</b>?" and databaseManager handles the
			// answer; other actions do nothing.
			switch (G.actionId) {
			case G.ACTION_SET_VERSION:
				String msg = "Set database version from <b>%s</b> to <b>%s</b>?";
				G.showConfirmationDialog("Set Database Version",
						String.format(msg, G.database.getVersion(), G.g3EditText.getText().toString()),
						G.databaseManager);
				break;
			}
		} else if (itemId == R.id.popupMenuCopyBlob) {
			// The picked file comes back through the activity's onActivityResult to
			// saveBlobToSelectedFile.
			G.actionId = G.ACTION_SAVE_BLOB;
			G.activity.startActivityForResult(G.intent, G.actionId);
		}
		return true;
	}

	/**
	 * A user edit turns menuCancel into Save, handled by rowManager. Fills done by refreshRowView
	 * remove this watcher first, so they never trigger it.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		G.actionId = G.ACTION_UPDATE_ROW;
		G.menu.findItem(R.id.menuCancel).setTitle("Save").setOnMenuItemClickListener(G.rowManager);

		G.toggleCancelSaveMenu(true);

		G.g3EditText.enableViews(false);
	}

	private void refreshRowView() {

		// False when there is no current row, which leaves every field empty and disabled.
		boolean moved = G.currentRowIndex > -1;

		for (int i = 0; i < G.columnNames.size(); i++) {
			LinearLayout columnFieldLinearLayoutParent = (LinearLayout) G.linearLayoutRowParent.getChildAt(i);
			TextView columnFieldTextViewColumnName = (TextView) columnFieldLinearLayoutParent
					.findViewById(R.id.columnFieldTextViewColumn);
			EditText columnFieldEditTextField = (EditText) columnFieldLinearLayoutParent
					.findViewById(R.id.columnFieldEditTextField);
			TextView columnFieldTextViewField = (TextView) columnFieldLinearLayoutParent
					.findViewById(R.id.columnFieldTextViewField);
			LinearLayout columnFieldLinearLayoutBlob = (LinearLayout) columnFieldLinearLayoutParent
					.findViewById(R.id.columnFieldLinearLayoutBlob);

			columnFieldTextViewColumnName.setText(G.columnNames.get(i));
			columnFieldTextViewColumnName.setOnLongClickListener(G.columnManager);

			String value = null;
			String blobErrorMessage = null;
			int showBlob = 0;

			if (G.currentRowIndex > -1) {
				// A BLOB column, in any letter case, shows a link instead of the edit field.
				if (G.columnTypes.get(i).equalsIgnoreCase("BLOB")) {
					showBlob = 1;
					try {
						// When the cursor carries rowid first, column i sits at cursor index i +
						// 1; for example, the third column (i = 2) is read at 3.
						blob = G.cursor.getBlob(G.cursorContainsRowId ? i + 1 : i);
						columnFieldTextViewField.setTag(blob);
					} catch (SQLiteException e) {
						blobErrorMessage = "error retrieving blob: "
								+ e.getMessage();
					}
				} else {
					value = G.cursor.getString(G.cursorContainsRowId ? i + 1 : i);
				}
			}

			// The watcher is removed around setText so that filling the field isn't taken for a
			// user edit.
			columnFieldEditTextField.removeTextChangedListener(this);
			columnFieldEditTextField.setText(value);
			columnFieldEditTextField.addTextChangedListener(this);
			columnFieldEditTextField.setHint(G.columnTypes.get(i));
			columnFieldEditTextField.setMinHeight(columnFieldTextViewColumnName.getHeight());
			columnFieldEditTextField.setVisibility(showBlob == 1 ? View.GONE : View.VISIBLE);
			columnFieldEditTextField.setEnabled(moved);

			columnFieldTextViewField.setHint(blobErrorMessage);
			// A read error shows as the hint with empty text; otherwise the text is an underlined
			// blob link.
			columnFieldTextViewField.setText(blobErrorMessage == null ? Html.fromHtml("<u>blob</u>") : null);
			columnFieldTextViewField.setOnClickListener(showBlob == 1 ? this : null);

			columnFieldLinearLayoutBlob.setVisibility(showBlob == 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Previous is enabled from the second row and next until the last one. With row 0 of 12, the
	 * box shows 1, previous is off and next is on. The box's length filter equals the number of
	 * digits in the row count (12 gives 2).
	 */
	private void refreshNavigatorButtons() {
		boolean moved = G.currentRowIndex > 0;
		G.imageViewPrevious.setEnabled(moved);

		String oneBasedIndex = String.valueOf(G.currentRowIndex + 1);
		G.editTextCurrentRow.setHint(oneBasedIndex);
		G.editTextCurrentRow.setText(oneBasedIndex);
		String count = String.valueOf(G.cursor.getCount());
		G.textViewRowCount.setText(count);
		G.inputFilters[0] = new InputFilter.LengthFilter(G.textViewRowCount.length());
		G.editTextCurrentRow.setFilters(G.inputFilters);

		if (G.editTextCurrentRow.isFocused())
			G.editTextCurrentRow.clearFocus();
		G.editTextCurrentRow.requestFocus();

		// With no current row the box shows 0 and is disabled.
		G.editTextCurrentRow.setEnabled(G.currentRowIndex > -1);

		moved = G.currentRowIndex < G.cursor.getCount() - 1;
		G.imageViewNext.setEnabled(moved);

		updateCheckboxIfInSelectionMode();
	}

	/**
	 * Inflates the missing column_field views with ids equal to their index, or removes extras
	 * from the end, so the child count matches the column count. For example, 3 views and 5
	 * columns adds views with ids 3 and 4.
	 */
	private void prepareColumnAndFieldViews() {
		int columnDifference;
		final int displayedViewCount = G.linearLayoutRowParent.getChildCount();

		// add views for columns that are not displayed yet
		if (displayedViewCount < G.columnNames.size()) {
			LinearLayout viewColumnAndField;
			for (int i = displayedViewCount; i < G.columnNames.size(); i++) {
				viewColumnAndField = (LinearLayout) G.layoutInflater.inflate(R.layout.column_field, null);
				viewColumnAndField.setId(i);
				G.linearLayoutRowParent.addView(viewColumnAndField);
			}
		}

		// if views to extend row view still exist from previous load
		else if ((columnDifference = G.linearLayoutRowParent.getChildCount()) > G.columnNames.size()) {
			for (int i = columnDifference - 1; i >= G.columnNames.size(); i--) {
				G.linearLayoutRowParent.removeViewAt(i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// each link keeps its own field's bytes; the last field read would otherwise be saved
		blob = (byte[]) v.getTag();
		// The popup's single Save as item is handled by onMenuItemClick.
		PopupMenu popup = new PopupMenu(G.context, v);
		popup.getMenu().add(0, R.id.popupMenuCopyBlob, 0, "Save as").setOnMenuItemClickListener(this);
		popup.show();
	}
}
