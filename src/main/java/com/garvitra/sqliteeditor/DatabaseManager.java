/*
 * Handles database-level work on the shared SQLite connection in G: attaching another database
 * file under an alias, loading table names, a table's column metadata and its rows, setting the
 * database version, and running free-form SQL from a command prompt dialog. Attaching copies the
 * chosen file to a numbered temp file in the backups directory, attaches the copy, then records
 * alias, original file and temp file in three parallel lists. getTableInfo has to run before
 * getCursor, because getCursor reads G.tableSql, which getTableInfo stores. Writes are followed by
 * a FilesUpdater call whose callback refreshes the views or adds a result line.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.jsoup.helper.StringUtil;

class DatabaseManager implements View.OnClickListener, DialogInterface.OnClickListener,
        View.OnLayoutChangeListener {

    /**
     * The command prompt layout is inflated once with no parent and reused for every showing, so
     * earlier results stay listed.
     */
    private final View view = G.layoutInflater.inflate(R.layout.command_prompt, null);
    private final EditText editTextSql = (EditText) view.findViewById(R.id.commandPromptEditTextCommandBox);
    private final LinearLayout linearLayoutResults = (LinearLayout) view.findViewById(R.id.commandPromptLinearLayoutResultParent);
    /**
     * Not cancelable, so it closes only through Done. That click reaches onClick(DialogInterface,
     * int) as BUTTON_NEUTRAL and refreshes the views.
     */
    private AlertDialog commandPrompt = new AlertDialog.Builder(G.context)
            .setView(view).setCancelable(false).setTitle("Command Prompt")
            .setNeutralButton("Done", this).create();
    /**
     * File chosen for attaching; set by askUserForAlias and read in AliasClickListener through
     * G.databaseManager.
     */
    private File selectedFile;

    /**
     * Asks for the alias under which selectedFile will be attached. A single listener serves both
     * the cancel and the attach text views inside the dialog.
     */
    final void askUserForAlias(File selectedFile) {
        this.selectedFile = selectedFile;
        final View titleView = G.layoutInflater.inflate(
                R.layout.edittext_alert_dialog, null);
        EditText editTextAlias = (EditText) titleView
                .findViewById(R.id.edittextAlertDialogEditText);
        TextView textViewCancel = (TextView) titleView
                .findViewById(R.id.edittextAlertDialogTextView1);
        TextView textViewAttachDatabase = (TextView) titleView
                .findViewById(R.id.edittextAlertDialogTextView2);

		/*
         * the default alias is the selected file's name without its extension
		 */
        {
            // Example: data.backup.db gives the alias data, because the first dot is used. A name
            // with no dot is used whole.
            int indexOfDot = selectedFile.getName().indexOf(".");
            if (indexOfDot == -1) {
                editTextAlias.setText(selectedFile.getName());
            } else {
                editTextAlias.setText(selectedFile.getName().substring(0,
                        indexOfDot));
            }
        }
        textViewAttachDatabase.setText("attach");

        AlertDialog dialog = new CustomDialogBuilder(G.context).setView(titleView)
                .setMessage("Enter alias for this database").create();
        AliasClickListener aliasClickListener = new AliasClickListener(textViewCancel, dialog, editTextAlias);
        textViewCancel.setOnClickListener(aliasClickListener);
        textViewAttachDatabase.setOnClickListener(aliasClickListener);
        dialog.show();
    }

    /**
     * Tells the two text views apart by identity. The cancel view clears G.actionId and closes the
     * dialog; any other view runs the attach.
     */
    class AliasClickListener implements View.OnClickListener {

        private final TextView cancelView;
        private final AlertDialog dialog;
        private final EditText aliasText;

        AliasClickListener(TextView cancelView, AlertDialog dialog, EditText aliasText) {
            this.cancelView = cancelView;
            this.dialog = dialog;
            this.aliasText = aliasText;
        }

        @Override
        public void onClick(View v) {
            if (v == cancelView) {
                G.actionId = -1;
                dialog.dismiss();
            } else {
                String alias = aliasText.getText().toString();
                // An alias made only of digits is refused, and the dialog stays open for another
                // try.
                if (StringUtil.isNumeric(alias)) {
                    G.toast("invalid alias");
                    return;
                }

                /*
                 * create temp file name
                 */
                String tempDbPath;
                File tempDatabaseFile;
                {
                    // Example: with two temp databases already recorded, the copy is named
                    // g3TempDatabase3 inside the backups directory.
                    String tempDbName = String.format("g3TempDatabase%s",
                            G.tempDatabases.size() + 1);
                    String pathName = G.g3BackupsDirectory
                            + File.separator + tempDbName;

                    tempDatabaseFile = new File(pathName);
                    tempDbPath = tempDatabaseFile.getAbsolutePath();
                }

                try {
                    // The original file is copied and the copy is what gets attached; the original
                    // path is kept separately in G.databasePaths.
                    G.runtimeExecutor.copyFile(G.databaseManager.selectedFile.getAbsolutePath(),
                        tempDbPath);
                    // The alias goes into the SQL text unquoted, so it has to be a valid SQL
                    // identifier, or execSQL throws SQLiteException.
                    G.database
                            .execSQL(String.format("attach database '%s' as %s;",
                                    tempDbPath, alias));
                    dialog.dismiss();
                    G.toast("database attached as " + alias);
                    // The three lists are appended together, so one index addresses the alias, the
                    // original file and the temp copy. The spinner then selects the new last
                    // entry.
                    G.databaseAliases.add(alias);
                    G.databasePaths.add(G.databaseManager.selectedFile);
                    G.tempDatabases.add(tempDatabaseFile);
                    G.databasesAdapter.notifyDataSetChanged();
                    G.spinnerDatabases.setSelection(G.databaseAliases.size() - 1, true);
                } catch (SQLiteException e) {
                    // On failure the temp copy is deleted and none of the lists change.
                    G.runtimeExecutor.deleteFile(tempDbPath);
                    G.showErrorDialog("failed to attach database:\n"
                            + e.getMessage());
                }
                // Reached after a success or a reported failure, but not after the numeric-alias
                // refusal, which returns early.
                G.actionId = -1;
            }
        }
    }

    /**
     * queries all rows of the table, including rowid when the table has one
     */
    final void getCursor(String tableName) {
        // Relies on G.tableSql having been set by getTableInfo for this table.
        String columnsStr;
        // "without rowid" is matched in any case and spacing. When rowid is present it is cursor
        // column 0, shifting table columns by one.
        if(G.tableSql.matches("(?is).*without\\s+rowid.*")) {
            G.cursorContainsRowId = false;
            columnsStr = "*";
        } else {
            G.cursorContainsRowId = true;
            columnsStr = "rowid, *";
        }

        final String queryFormat = "SELECT %s FROM %s.\"%s\";";
        // Example: alias main and table users give SELECT rowid, * FROM main."users";
        String sql = String.format(queryFormat, columnsStr,
                G.databaseAliases.get(G.currentDatabaseIndex),
                tableName);
        // Replaces G.cursor. getTableInfo closes the previous cursor before calling this.
        G.cursor = G.database.rawQuery(sql, null);
    }

    /**
     * @param tableIndex - index of the table in G.tables
     */
    final void getTableInfo(final int tableIndex) {
        // Loads a table's definition, column names, declared types and primary-key positions into
        // G, then opens its row cursor and records tableIndex as current.
        final String tableName = G.tables[tableIndex];
        // retrieve table's SQL definition
        final String queryFormat = "SELECT sql FROM %s.sqlite_master "
                + "WHERE type='table' AND name=?;";

        String sql = String.format(queryFormat,
                G.databaseAliases.get(G.currentDatabaseIndex));
        // The table name is bound as a parameter, while the alias is formatted into the text,
        // since a schema name cannot be bound.
        Cursor tableInfoCursor = G.database.rawQuery(sql, new String[]{G.tables[tableIndex]});
        // Expects the name to exist as a table; the sql column of the first row becomes
        // G.tableSql.
        tableInfoCursor.moveToFirst();
        G.tableSql = tableInfoCursor.getString(0);
        tableInfoCursor.close();
        // Closes the previous row cursor before the new one is opened at the end.
        G.closeCursorIfNotNull();

        // getting table column names and primary keys
        String sqlFormat = "PRAGMA %s.table_info(\"%s\");";
        String tableInfoSql = String.format(sqlFormat,
                G.databaseAliases.get(G.currentDatabaseIndex),
                G.tables[tableIndex]);
        Cursor tableColumnInfoCursor = G.database.rawQuery(tableInfoSql, null);
        int columnCount = tableColumnInfoCursor.getCount();
        G.columnNames.clear();
        G.columnTypes.clear();
        G.pKeyColumns.clear();
        for (int i = 0; i < columnCount; i++) {
            tableColumnInfoCursor.moveToPosition(i);
            final String columnName = tableColumnInfoCursor.getString(1);
            G.columnNames.add(columnName);
            final String columnType = tableColumnInfoCursor.getString(2);
            G.columnTypes.add(columnType);
            final int primaryKey = tableColumnInfoCursor.getInt(5);
            if (primaryKey == 1) {
                // Stores the column's position i, not its name.
                G.pKeyColumns.add(i);
            }
        }
        tableColumnInfoCursor.close();
        // Runs after G.tableSql is set, because getCursor reads it to decide whether to select
        // rowid.
        getCursor(tableName);
        G.currentTableIndex = tableIndex;
    }

    /**
     * Fills G.tables with the table names of the current database. G.cursor is left holding this
     * name list until it is next closed.
     */
    final void getTables() {
        String sql;
        G.closeCursorIfNotNull();
        sql = "SELECT name FROM %s.sqlite_master "
                + "WHERE type='table';";
        G.cursor = G.database.rawQuery(String.format(
                sql, G.databaseAliases.get(G.currentDatabaseIndex)), null);
        final int COUNT = G.cursor.getCount();
        G.tables = new String[COUNT];
        for (int i = 0; i < COUNT; i++) {
            G.cursor.moveToPosition(i);
            G.tables[i] = G.cursor.getString(0);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            refreshViews();
        } else {
            switch (G.actionId) {
                case G.ACTION_SET_VERSION:
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        G.errorLog.clear();
                        try {
                            // Example: text 3 sets the version to 3. Non-numeric text raises
                            // NumberFormatException, which is caught below together with
                            // SQLiteException and shown as an error.
                            final int version = Integer.valueOf(G.g3EditText
                                    .getText().toString());
                            G.database.setVersion(version);
                            // Saving and refreshing happen only once the version has been set.
                            proceed();
                        } catch (SQLiteException | NumberFormatException ex) {
                            G.actionId = -1;
                            G.showErrorDialog(ex.getMessage());
                        }
                    }
                    break;
                case G.ACTION_EXECUTE_COMPLEX_COMMAND:
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Positive runs the command; any other button cancels it.
                        executeCommand();
                    } else {
                        G.actionId = -1;
                    }
                    break;
            }
        }
    }

    // saves the database, then refreshes the views once the update finishes
    private final void proceed() {
        G.filesUpdater.updateDatabase(0,
                new RefreshAfterUpdateHandler());
    }

    class RefreshAfterUpdateHandler implements FilesUpdater.CallBackHandler {

        @Override
        public void onUpdateFinished() {
            G.showSuccess();
            refreshViews();
        }

        @Override
        public void onUpdateFailed() {
        }
    }

    private final void refreshViews() {
        G.textViewDatabaseVersion.setText(String.valueOf(G.database
                .getVersion()));
        G.toggleCancelSaveMenu(false);
        // hideIfShowing reads G.actionId to choose where to re-add the label, so it has to run
        // before actionId is reset below.
        G.g3EditText.hideIfShowing();
        // reloads the current database's tables and shows the first, as picking the database does
        G.databasesAdapter.onItemSelected(null, null, G.currentDatabaseIndex, 0);

        G.actionId = -1;
    }

    @Override
    public void onClick(View v) {
        // The Execute button runs the typed SQL straight away, without a confirmation dialog.
        G.actionId = G.ACTION_EXECUTE_COMPLEX_COMMAND;
        executeCommand();
    }

    private final void executeCommand() {
        // A semicolon is always appended. Example: drop table t becomes drop table t;
        final String sql = String.format("%s;", editTextSql.getText());
        // Only the all-lowercase and the all-uppercase spellings are searched, lowercase first.
        int attachIndex = sql.indexOf("attach database ");
        if (attachIndex == -1) {
            attachIndex = sql.indexOf("ATTACH DATABASE ");
        }
        // the lite version allows only one attached database besides the main one
        final int maxAttachLength = 22;
        // Example: ATTACH DATABASE found at index 0 is under 22, so it is blocked in the lite
        // build when two aliases already exist. The phrase found at index 22 or later is not
        // treated as an attach.
        if (attachIndex > -1 && attachIndex < maxAttachLength && G.isLiteVersion && G.databaseAliases.size() >= 2) {
            G.showErrorDialog("Lite version can only attach 1 database");
            return;
        }

        try {
            G.database.execSQL(sql);
            // After a successful statement every database file is saved, and SaveResultHandler
            // adds Done or a failure line to the results.
            G.filesUpdater.updateAllDatabases(new SaveResultHandler());
        } catch (SQLiteException e) {
            // SQL errors appear as a result line rather than a dialog, so the prompt stays open
            // for the next command.
            String message = String.format("failed:  %s", e.getMessage());
            displayResult(message);
        }
    }

    /**
     * Adds one row pairing the text currently in the SQL box with the message. The layout listener
     * registered in showCommandPrompt scrolls to the newest row when the results layout changes.
     */
    private void displayResult(String message) {
        final View rowView = G.layoutInflater.inflate(R.layout.command_result,
                null);
        TextView textViewCommand = (TextView) rowView
                .findViewById(R.id.commandResultTextViewCommand);
        textViewCommand.setText(editTextSql.getText());
        TextView textViewResult = (TextView) rowView
                .findViewById(R.id.commandResultTextViewResult);
        textViewResult.setText(message);
        linearLayoutResults.addView(rowView);
        G.actionId = -1;
    }

    class SaveResultHandler implements FilesUpdater.CallBackHandler {

        @Override
        public void onUpdateFinished() {
            displayResult("Done");
        }

        @Override
        public void onUpdateFailed() {
            displayResult("Failed to save changes");
        }
    }

    final void showCommandPrompt() {
        linearLayoutResults.addOnLayoutChangeListener(DatabaseManager.this);
        view.findViewById(R.id.commandPromptButtonExecute)
                .setOnClickListener(G.databaseManager);
        commandPrompt.show();
        // Without a unit, setTextSize uses scaled pixels, so this is 25 sp.
        final int textSize = 25;
        commandPrompt.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(textSize);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LinearLayout parent = (LinearLayout) v;
        final int LAST_CHILD_INDEX = parent.getChildCount() - 1;
        View child = parent.getChildAt(LAST_CHILD_INDEX);
        try {
            // Example: if the last row starts 480 px down the list, the enclosing ScrollView
            // scrolls to y 480.
            int y = (int) child.getY();
            ((ScrollView) v.getParent()).scrollTo(0, y);
        } catch (NullPointerException e) {
            // no result row or no parent yet
        }
    }
}
