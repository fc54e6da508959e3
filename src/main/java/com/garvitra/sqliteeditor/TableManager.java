/*
 * Manages table-level edits on the current database: renaming a table, dropping several tables,
 * and building a new table from a dialog that takes one column at a time. One object is the
 * listener for the popup menu, the dialog buttons, the multi-choice list, view clicks and checkbox
 * changes. Each flow sets the shared actionId, then shows a confirmation dialog. Any button other
 * than negative or neutral calls proceed, which runs doAction to execute that action's SQL on
 * G.database and then asks filesUpdater to update the database. When the update finishes,
 * UpdateCallback reloads the table list and, if G.showSuccess() returns true, refreshViews resets
 * the screen and clears actionId.
 */
package com.garvitra.sqliteeditor;

import static com.garvitra.sqliteeditor.G.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every flow goes through this one instance, so the two onClick(DialogInterface…) overloads differ
 * by parameter list, while onClick(View) and onCheckedChanged tell their sources apart by view id.
 */
class TableManager 
implements View.OnLongClickListener, 
PopupMenu.OnMenuItemClickListener, View.OnClickListener, 
DialogInterface.OnClickListener, MenuItem.OnMenuItemClickListener, 
DialogInterface.OnMultiChoiceClickListener, CompoundButton.OnCheckedChangeListener
{

	/**
	 * The add_table layout is inflated once and reused by addTableDialog for the object's
	 * lifetime. Every widget field below is looked up from it once, in the constructor.
	 */
	private final LinearLayout view;
	private final EditText etTableName;
	private final EditText etName;
	private final EditText etDefault;
	private final EditText etCheck;

	private final Spinner spinnerTypes;

	private final CheckBox cbUnique; 
	private final CheckBox cbPKey;
	private final CheckBox cbCheck;
	private final CheckBox cbDefault;
	private final CheckBox cbNotNull;
	private final CheckBox cbAutoInc;
	private final CheckBox cbCompositePKey;
	private final CheckBox cbCompositeUnique;

	private final ImageView ivPrevious;
	private final ImageView ivNext;

	private final TextView tvColumnsTitle;
	private final TextView tvColumnCount;
	private final TextView tvCancel;
	private final TextView tvColumnNumber;
	private final TextView tvSave;
	private final TextView tvAddMore;

	/**
	 * Built once in the constructor and shown again for each new table, so showAddTableDialog must
	 * reset the column lists every time.
	 */
	private final AlertDialog addTableDialog;
	private final DialogInterface.OnClickListener deleteTablesListener = new DeleteTablesListener();

	/**
	 * Turns the ticked rows into an HTML question that names each table in bold.
	 */
	class DeleteTablesListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface di, int which) 
		{
			// nothing selected: cancel
			if (selectionCount == 0)
			{
				TableManager.this.onClick(di, DialogInterface.BUTTON_NEGATIVE);
				return;
			}

			String message = "Delete " + (selectionCount > 1 ? "tables " : "table ");

			for (int i = 0; i < selections.size(); i++)
				if (selections.get(i))
					message += String.format("<b>%s</b>, ", tables[i]);

			// Swaps the trailing ", " for " ?". The backslash in the replacement makes the "?"
			// literal.
			message = message.replaceFirst(",\\s+$", " \\?");

			// Example: with a and c ticked, the message "Delete tables <b>a</b>, <b>c</b> ?"
			// becomes "Delete tables <b>a</b> and <b>c</b> ?". The last comma is removed and "
			// and" is put before the final name.
			if (selectionCount > 1)
			{
				int indexComma = message.lastIndexOf(',') + 1;

				String tail = message.substring(indexComma);
				message = message.substring(0, indexComma - 1);
				message += " and" + tail;
			}

			showConfirmationDialog("Delete Tables", message, tableManager);
		}
	}

	/**
	 * The negative button drops the pending action by resetting actionId to -1. Any other button
	 * carries on with proceed.
	 */
	class BackupFailedDialogListener implements DialogInterface.OnClickListener
	{
		public BackupFailedDialogListener() {}

		@Override
		public void onClick(DialogInterface di, int which) 
		{
			if (which == DialogInterface.BUTTON_NEGATIVE) actionId = -1;
			else proceed();
		}
	}

	class UpdateCallback implements FilesUpdater.CallBackHandler
	{
		/**
		 * Reloads the table list through databaseManager.getTables() before refreshViews, because
		 * refreshViews indexes into tables.
		 */
		@Override
		public void onUpdateFinished() {
			databaseManager.getTables();
			if (G.showSuccess()) refreshViews();
		}

		@Override
		public void onUpdateFailed() {}
	}

	private final void proceed()
	{
		// Cleared first, so the log holds only the per-table drop failures that doAction records
		// during this run.
		G.errorLog.clear();

		try
		{
			doAction();
			// Runs only when doAction did not throw. On SQLiteException the error is shown and the
			// action is dropped, except a rename (2), whose editor stays open for another name.
			filesUpdater.updateDatabase(currentDatabaseIndex, new UpdateCallback());
		} 
		catch (SQLiteException e)
		{
			if (actionId != ACTION_RENAME_TABLE) actionId = -1;
			G.showErrorDialog(e.getMessage());
		} 
	}

	// -----------------------------------------------------------------------
	// Add Table related
	// -----------------------------------------------------------------------
	private final String columnsTitle = "<b>COLUMNS (</b><font color=red>*</font>atleast 1 is required)";
	/**
	 * Holds one entry per column. An entry is "" until its form is saved, then reads "name type
	 * [constraints]". compositePKey and compositeUnique hold that column's flags at the same
	 * index.
	 */
	private final List<String> columnsQueue = new ArrayList<String>();
	private final List<Boolean> compositePKey = new ArrayList<Boolean>();
	private final List<Boolean> compositeUnique = new ArrayList<Boolean>();

	/**
	 * Index of the column shown in the form. updateUi enables previous/next only when a move keeps
	 * it within 0..size-1.
	 */
	private int columnNumber;
	/**
	 * The CREATE TABLE text built by Save, kept without a semicolon until addTable runs it.
	 */
	private String pendingSql;

	/**
	 * The three lists grow together so one index addresses the same column in each.
	 */
	private final void addNewColumnToQueue()
	{
		columnsQueue.add("");
		compositePKey.add(false);
		compositeUnique.add(false);
	}

	private final void addMore()
	{
		// Saves the visible form into the current slot before appending, so its edits are kept.
		// updateUi then shows the new blank entry as an empty form.
		updateColumnsQueue();
		addNewColumnToQueue();
		columnNumber = columnsQueue.size() - 1;
		updateUi();
	}

	private final void addTable()
	{
		G.database.execSQL(pendingSql + ";");
	}
		
	/**
	 * Rename and add let a SQLiteException reach proceed. Delete catches SQLException, which
	 * SQLiteException extends, for each table, so one failed drop is logged and the remaining
	 * tables are still dropped.
	 */
	private final void doAction()
	{
		String sql = null;
		switch (actionId)
		{
			case ACTION_RENAME_TABLE: // rename table
			sql = String.format("ALTER TABLE %s.%s RENAME TO %s;", 
			databaseAliases.get(currentDatabaseIndex), tables[currentTableIndex], g3EditText.getText());
			G.database.execSQL(sql);
			break;

			// Each ticked index is mapped to tables[i], so selections must line up with the order
			// of tables.
			case ACTION_DELETE_TABLES: // delete tables
			for (int i = 0; i < selections.size(); i++)
			{
				if (selections.get(i))
				{
					try 
					{
						sql = String.format("DROP TABLE %s.%s;", databaseAliases.get(currentDatabaseIndex), tables[i]);
						G.database.execSQL(sql);
					}
					catch (SQLException e) {errorLog.add(e.getMessage());}
				}
			}
			break;

			case ACTION_ADD_TABLES: // add table
			addTable();
			break;

			default:
			break;
		}
	}

	private final AlertDialog.Builder createAddTableDialog()
	{
		return new AlertDialog.Builder(G.context)
		.setTitle("Add table")
		.setCancelable(false)
		.setView(view);
	}

	/**
	 * Needs an exact, case-sensitive match and returns -1 when nothing matches. updateUi passes
	 * the result straight to spinnerTypes.setSelection.
	 */
	int getTypeIndex(String type)
	{
		for (int i = 0; i < G.dataTypes.length; i++)
		{
			if (type.equals(G.dataTypes[i])) return i; 
		}

		return -1;
	}

	private final void refreshViews()
	{
		toggleCancelSaveMenu(false);

		g3EditText.hideIfShowing();

		// Selects the last table by default, for example index 4 when there are five tables. After
		// a rename it keeps the renamed table's index.
		int selection = tables.length - 1;
		if (actionId == ACTION_RENAME_TABLE) selection = currentTableIndex;

		spinnerTables.setSelection(selection, true);
		tablesAdapter.notifyDataSetChanged();

		// Calls the adapter's selection handler directly with the chosen position to load that
		// table's view.
		tablesAdapter.onItemSelected(null, null, selection, 0);
		FieldSearchManager.resetSearch();

		// Resetting to -1 ends the action and enables "Rename table" in onLongClick again.
		actionId = -1;
	}

	private final void showAddTableDialog()
	{
		// Clearing here stops columns from an earlier dialog session carrying over into the new
		// table.
		columnsQueue.clear();
		compositePKey.clear();
		compositeUnique.clear(); 

		tvColumnsTitle.setText(Html.fromHtml(columnsTitle));

		// The spinner shows R.array.data_types, while getTypeIndex searches G.dataTypes. The
		// positions only match if both list the types in the same order.
		spinnerTypes.setAdapter(new ArrayAdapter<CharSequence>
		(G.context, R.layout.textview_medium, activity.getResources().getStringArray(R.array.data_types)));

		cbPKey.setOnCheckedChangeListener(this);
		cbCheck.setOnCheckedChangeListener(this);
		cbDefault.setOnCheckedChangeListener(this);
		cbCompositePKey.setOnCheckedChangeListener(this);
		cbCompositeUnique.setOnCheckedChangeListener(this);

		ivPrevious.setOnClickListener(this);
		ivNext.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvAddMore.setOnClickListener(this);
		tvSave.setOnClickListener(this);

		// Each session starts with a single blank column, shown at index 0.
		addNewColumnToQueue();
		columnNumber = 0;
		updateUi();

		addTableDialog.show();
	}

	/**
	 * Writes the form back as "name TYPE [PRIMARY KEY] [AUTOINCREMENT] [UNIQUE] [NOT NULL]
	 * [DEFAULT v] [CHECK(expr)]" in that fixed order, which updateUi's parser relies on. Example:
	 * name title, TEXT, NOT NULL, default none gives "title TEXT NOT NULL DEFAULT 'none'".
	 */
	private final void updateColumnsQueue()
	{
		String column = etName.getText().toString();

		// The type is taken from the text of the spinner's selected view, so it is the exact
		// string shown.
		CharSequence type = ((TextView) spinnerTypes.getSelectedView()).getText();
		column += " " + type;

		if (cbPKey.isChecked()) 
			column += " PRIMARY KEY";

		if (cbAutoInc.isChecked()) 
			column += " AUTOINCREMENT";

		if (cbUnique.isChecked()) 
			column += " UNIQUE";

		if (cbNotNull.isChecked()) 
			column += " NOT NULL";

		if (cbDefault.isChecked())
		{
			String value = etDefault.getText().toString();
			// Only TEXT and STRING defaults are wrapped in single quotes. Any other type's default
			// is added as typed.
			if (type.equals("TEXT") || type.equals("STRING"))
				value = String.format("'%s'", value); 

			column += " DEFAULT " + value;
		}

		if (cbCheck.isChecked())
		{
			String value = etCheck.getText().toString();

			column += String.format(" CHECK(%s)", value);
		}

		compositePKey.set(columnNumber, cbCompositePKey.isChecked());
		compositeUnique.set(columnNumber, cbCompositeUnique.isChecked());
		columnsQueue.set(columnNumber, column);
	}

	/**
	 * Loads the queued entry at columnNumber back into the form. A blank entry resets the form to
	 * type TEXT with no constraints.
	 */
	private final void updateUi()
	{
		ivPrevious.setEnabled(columnNumber > 0);
		tvColumnNumber.setText(String.valueOf(columnNumber + 1));

		tvColumnCount.setText(String.valueOf(columnsQueue.size()));

		ivNext.setEnabled(columnNumber < columnsQueue.size() - 1);

		String column = columnsQueue.get(columnNumber);

		String name = null;
		String type = "TEXT";
		String constraints = null;
		String def = null;
		String check = null;

		boolean uniqueChecked = false; 
		boolean pKeyChecked = false;
		boolean notNullChecked = false;
		boolean checkChecked = false;

		// a queued column reads "name type [constraints]"
		if (!column.equals(""))
		{
			// Splits on the first two spaces. "title TEXT NOT NULL DEFAULT 'none'" gives name
			// "title", type "TEXT" and constraints "NOT NULL DEFAULT 'none'".
			int index1 = column.indexOf(" ", 0);

			name = column.substring(0, index1);
			int index2 = column.indexOf(" ", index1 + 1);

			type = index2 == -1 ? column.substring(index1 + 1) : column.substring(index1 + 1, index2);
			if (index2 != -1) constraints = column.substring(index2 + 1);
		}

		// Focus goes to the table name while it is empty, and to the column name otherwise.
		View v = etTableName.length() == 0 ? etTableName : etName;
		etName.setText(name);
		v.requestFocus();

		int typeIndex = getTypeIndex(type);
		spinnerTypes.setSelection(typeIndex);

		if (constraints != null)
		{
			pKeyChecked = constraints.contains("PRIMARY KEY");
			uniqueChecked = constraints.contains("UNIQUE");
			notNullChecked = constraints.contains("NOT NULL");

			int checkFrom = 0;
			int index1 = constraints.indexOf("DEFAULT");

			if (index1 > -1)
			{
				// string defaults are quoted: skip the opening quote and stop at the closing one
				boolean stringType = typeIndex == 1 || typeIndex == 2;
				// Example: in "NOT NULL DEFAULT 'none'", DEFAULT is at 9. With type index 1 or 2,
				// start is 18, the closing quote is at 22, and def becomes "none". checkFrom is
				// set to the end of the default, so the CHECK search starts after it.
				int start = stringType ? index1 + 9 : index1 + 8;
				int end = constraints.indexOf(stringType ? "'" : " ", start);
				if (end == -1) end = constraints.length();
				def = constraints.substring(start, end);
				checkFrom = end;
			}

			index1 = constraints.indexOf("CHECK", checkFrom);

			if (index1 > -1)
			{
				checkChecked = true;
				// Skips "CHECK(". The CHECK is queued last, so the expression runs to the last ")".
				index1 += 6;
				check = constraints.substring(index1, constraints.lastIndexOf(")"));	
			}
		}

		// The cbPKey change listener unticks and disables cbAutoInc, so AUTOINCREMENT must be
		// restored after this call.
		cbPKey.setChecked(pKeyChecked);
		cbAutoInc.setEnabled(cbPKey.isChecked());

		// cbAutoInc is enabled only when PRIMARY KEY was found, which needs constraints to be
		// non-null, so contains is never called on null.
		if (cbAutoInc.isEnabled()) cbAutoInc.setChecked(constraints.contains("AUTOINCREMENT"));

		cbUnique.setChecked(uniqueChecked);
		cbNotNull.setChecked(notNullChecked);

		// The checkbox is set before the text because its change listener clears etDefault.
		// Reversing the order would wipe the parsed default.
		cbDefault.setChecked(def != null);
		etDefault.setText(def);
		etDefault.setEnabled(cbDefault.isChecked());
		etDefault.setHint(etDefault.isEnabled() ? "type here" : null);

		// The same ordering applies here: ticking cbCheck clears etCheck, so the text is set after
		// it.
		cbCheck.setChecked(checkChecked);
		etCheck.setEnabled(cbCheck.isChecked());
		etCheck.setHint(etCheck.isEnabled() ? "type here" : null);
		etCheck.setText(check);

		cbCompositePKey.setChecked(compositePKey.get(columnNumber));
		cbCompositeUnique.setChecked(compositeUnique.get(columnNumber));
	}

	/**
	 * Unticking PRIMARY KEY also unticks and disables AUTOINCREMENT. Toggling CHECK or DEFAULT
	 * clears its text field and turns the field on or off.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		switch (button.getId())
		{
			case R.id.addTableCheckBoxPkey:
			cbAutoInc.setChecked(false);
			cbAutoInc.setEnabled(isChecked);
			break;

			case R.id.addTableCheckBoxCheck:
			etCheck.setText(null);
			etCheck.setEnabled(isChecked);
			etCheck.setHint(etCheck.isEnabled() ? "type here" : null);
			break;

			case R.id.addTableCheckBoxDefault:
			etDefault.setText(null);
			etDefault.setEnabled(isChecked);
			etDefault.setHint(etDefault.isEnabled() ? "type here" : null);
			break;

		}
	}	

	@Override
	public void onClick(DialogInterface di, int which, boolean isChecked) 
	{
		// When isLiteVersion is set and two tables are already ticked, a third tick is refused and
		// selections stay unchanged.
		if (isChecked && isLiteVersion && selectionCount >= 2)
		{
			showErrorDialog("Lite version can only delete upto 2 tables at a time");

			AlertDialog dialog = (AlertDialog) di;
			ListView lv = dialog.getListView();
			AdapterView.OnItemClickListener listener = lv.getOnItemClickListener();
			// The row is unticked with the item-click listener detached, so undoing the tick does
			// not fire this handler again. The listener is then restored.
			lv.setOnItemClickListener(null);
			lv.setItemChecked(which, false);

			lv.setOnItemClickListener(listener);
		}
		else
		{
			// The title view is found through the platform's "alertTitle" id so the live count can
			// be shown in it.
			TextView tvTitle = (TextView) ((AlertDialog) di).findViewById(G.context.getResources().getIdentifier("alertTitle" , "id" , "android"));

			selections.set(which, isChecked);
			// selectionCount goes up or down by one per tick, which DeleteTablesListener uses to
			// decide between cancelling and singular or plural wording.
			selectionCount = isChecked ? selectionCount + 1 : selectionCount - 1;

			tvTitle.setText(String.format("Delete tables (%s)", selectionCount));
		}
	}

	@Override
	public void onClick(DialogInterface di, int which) 
	{	
		if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			// Cancel clears actionId only for add and delete. A rename keeps its actionId.
			if (actionId == ACTION_ADD_TABLES || actionId == ACTION_DELETE_TABLES) actionId = -1;
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL)
		{
			refreshViews();
		}
		else 
		{
			proceed();
		}
	}

	@Override
	public void onClick(View clicked) 
	{
		switch (clicked.getId())
		{
			// Previous and next both save the current form before moving, so switching columns
			// loses no edits.
			case R.id.addTableImageViewPrevious:
			updateColumnsQueue();
			columnNumber--;
			updateUi();
			break;

			case R.id.addTableImageViewNext:
			updateColumnsQueue();
			columnNumber++;
			updateUi();
			break;

			case R.id.addTableTextViewCancel:
			actionId = -1;
			addTableDialog.dismiss();
			break;

			case R.id.addTableTextViewAddMore:
			addMore();
			break;

			case R.id.addTableTextViewSave:
			updateColumnsQueue();
			addTableDialog.dismiss();
			// Example: table notes with columns "id TEXT" and "title TEXT", both ticked as
			// composite primary key, gives "CREATE TABLE a.notes(id TEXT, title TEXT, PRIMARY
			// KEY(id, title))", where a is the current alias.
			pendingSql = String.format("CREATE TABLE %s.%s(", databaseAliases.get(currentDatabaseIndex), etTableName.getText());

			String pKeys = "";
			String uniqueKeys = "";
			String column;
			for (int i = 0; i < columnsQueue.size(); i++)
			{
				column = columnsQueue.get(i);

				// Every entry contains a space here: each one was saved by updateColumnsQueue when
				// the form left it, or just above for the current one, and that method always adds
				// " type".
				String columnName = column.substring(0, column.indexOf(" "));

				if (i > 0) pendingSql += ", ";
				pendingSql += column;

				if (compositePKey.get(i))
				{
					if (pKeys.length() > 0) 
					{
						pKeys += ", ";
					}

					pKeys += columnName;
				}

				if (compositeUnique.get(i))
				{
					if (uniqueKeys.length() > 0) 
					{
						uniqueKeys += ", ";
					}

					uniqueKeys += columnName;
				}
			}

			if (pKeys.length() > 0)
			{
				pendingSql += String.format(", PRIMARY KEY(%s)", pKeys);
			}

			if (uniqueKeys.length() > 0)
			{
				pendingSql += String.format(", UNIQUE(%s)", uniqueKeys);
			}

			pendingSql += ")";

			// The SQL is shown in bold inside an HTML confirmation, and this object handles its
			// buttons.
			String msg = "Create table with the following syntax? <br><b>" + pendingSql;
			msg += "</b></br>?";

			showConfirmationDialog("Add Table", msg, this);
			break;
		}
	}

	@Override
	public boolean onLongClick(View anchor) 
	{
		PopupMenu popup = new PopupMenu(G.context, anchor);

		popup.getMenu()
		.add(0, R.id.menuRenameTable, 0, "Rename table")
		.setEnabled(actionId == -1 && !tables[currentTableIndex].equals("sqlite_sequence") && !tables[currentTableIndex].equals("android_metadata"));

		popup.setOnMenuItemClickListener(this);
		popup.show();

		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.menuDeleteColumn:
			// Sets up the multi-choice delete dialog. Row ticks go to onClick(di, which,
			// isChecked), cancel goes to onClick(di, which), and delete goes to
			// deleteTablesListener.
			actionId = ACTION_DELETE_TABLES;

			// One selection flag per table, matched to the multi-choice rows by index, with the
			// count starting at zero.
			resetSelections(tables.length);
			selectionCount = 0;

			new CustomDialogBuilder(G.context)
			.setCancelable(false)
			.setTitle("Delete tables")
			.setMultiChoiceItems(tables, null, this)
			.setNegativeButton("cancel", this)
			.setPositiveButton("delete", deleteTablesListener)
			.create()
			.show();
			break;

			case R.id.menuAddColumns:
			actionId = ACTION_ADD_TABLES;
			showAddTableDialog();
			break;

			case R.id.menuRenameTable:
			g3EditText.showAsTable();
			break;

			case R.id.menuCancel:
			// Asks to confirm renaming the current table to the text in g3EditText. Confirming
			// leads to proceed, which runs the ALTER TABLE.
			String message = String.format("Rename table <b>%s</b> to <b>%s</b> ?", tables[currentTableIndex], g3EditText.getText());
			showConfirmationDialog("Rename Table", message, this);
			break;
		}

		return true;
	}

	public TableManager()
	{
		view = (LinearLayout) layoutInflater.inflate(R.layout.add_table, null);
		// The dialog is built before the widget lookups, which is fine because both use the same
		// view object.
		addTableDialog = createAddTableDialog().create();

		etTableName = (EditText) view.findViewById(R.id.addTableEditTextTableName);
		etName = (EditText) view.findViewById(R.id.addTableEditTextName);
		etDefault = (EditText) view.findViewById(R.id.addTableEditTextDefaultValue);
		etCheck = (EditText) view.findViewById(R.id.addTableEditTextCheck);

		spinnerTypes = (Spinner) view.findViewById(R.id.addTableSpinnerTypes);
		
		cbUnique = (CheckBox) view.findViewById(R.id.addTableCheckBoxUnique);
		cbPKey = (CheckBox) view.findViewById(R.id.addTableCheckBoxPkey);
		cbCheck = (CheckBox) view.findViewById(R.id.addTableCheckBoxCheck);
		cbDefault = (CheckBox) view.findViewById(R.id.addTableCheckBoxDefault);
		cbNotNull = (CheckBox) view.findViewById(R.id.addTableCheckBoxNotNull);
		cbAutoInc = (CheckBox) view.findViewById(R.id.addTableCheckBoxAutoInc);
		cbCompositePKey = (CheckBox) view.findViewById(R.id.addTableCheckBoxCompositePrimaryKey);
		cbCompositeUnique = (CheckBox) view.findViewById(R.id.addTableCheckBoxCompositeUnique1);

		ivPrevious = (ImageView) view.findViewById(R.id.addTableImageViewPrevious);
		ivNext = (ImageView) view.findViewById(R.id.addTableImageViewNext);

		tvColumnsTitle = (TextView) view.findViewById(R.id.addTableTextViewColumnsTitle);
		tvColumnCount = (TextView) view.findViewById(R.id.addTableTextViewColumnQueueCount);
		tvCancel = (TextView) view.findViewById(R.id.addTableTextViewCancel);
		tvColumnNumber = (TextView) view.findViewById(R.id.addTableTextViewCurrentColumn);
		tvSave = (TextView) view.findViewById(R.id.addTableTextViewSave);
		tvAddMore = (TextView) view.findViewById(R.id.addTableTextViewAddMore);	
	}
}
