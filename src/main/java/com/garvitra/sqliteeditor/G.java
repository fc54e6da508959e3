/*
 * Holds the editor's shared state in static fields: the open database and cursor, the current
 * table, column and row indices, the row selection flags, the batch error log, the inflated table
 * views and the manager objects that act on them. init must run first, with the activity as
 * context. It builds the managers, inflates and binds the table widgets, and creates three
 * reusable dialogs that the show helpers later refill and show. Manager code then reads and writes
 * these fields directly. actionId records which action ran, so showSuccess can choose between a
 * toast and a success/failure dialog built from errorLog and the selection or queue counts.
 * Helpers here also swap and close the database, check a file's SQLite header, and open up file
 * permissions while recording each original in a list so it can be restored.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static except init and getScreenSizeCategoryAndTextSizes, so an instance is only
 * needed to call init.
 */
class G {

	static Activity activity;
	static Context context, tempContext;
    static Handler handler;
    static Menu menu;
	static TextView textViewDatabaseVersion ,textViewSql, actionBarTitle; 
	static TextView textViewHelpAndAbout, textViewAdStatus;
	static TextView textViewRowCount, textViewSlash, textViewRowSelectionCount;
	static Thread mainThread;
	static ScrollView scrollViewTable;
	static LinearLayout linearLayoutRowParent, linearLayoutTable;
	static LinearLayout linearLayoutNavigator, linearLayoutSelector;
	static List<String> databaseAliases = new ArrayList<String>();
	static String[] tables;
	/**
	 * Both lists are indexed by cursor column; getWhereClause reads columnNames at the indices
	 * held in pKeyColumns.
	 */
	static List<String> columnNames = new ArrayList<String>();
	static List<String> columnTypes = new ArrayList<String>();
	/**
	 * Cursor column indices of the primary key columns, used to build a WHERE clause when the
	 * cursor has no rowid column.
	 */
	static List<Integer> pKeyColumns = new ArrayList<Integer>();
	/**
	 * One flag per row on screen, rebuilt all false by resetSelections, which also zeroes
	 * selectionCount.
	 */
	static List<Boolean> selections = new ArrayList<Boolean>();
	/**
	 * Messages collected during a batch action; its size is taken as the failure count in
	 * showDetailedErrorDialog.
	 */
	static List<String> errorLog = new ArrayList<String>();
    static int currentDatabaseIndex, currentTableIndex;
	/**
	 * currentColumnIndex and currentRowId start at -1, but closeDatabase resets the table, column
	 * and row indices to 0.
	 */
	static int currentColumnIndex = -1, currentRowIndex, currentRowId = -1;
	/**
	 * actionId is -1 when no action is set and is set back to -1 by closeDatabase; showSuccess and
	 * showDetailedErrorDialog switch on it.
	 */
	static int selectionCount, successCount, actionId = -1, screenSizeCategory;
	/**
	 * When cursorContainsRowId is true, column 0 of the cursor holds the rowid and getWhereClause
	 * matches on it alone.
	 */
	static boolean cursorContainsRowId, softInputShowing, isLiteVersion;
	static EditText editTextCurrentRow, lastFocus, editTextSearchBox;
    static Cursor cursor, backupsCursor, infoCursor;
	static CheckBox checkBoxSelect, checkBoxSearchNull, checkBoxSelectAll; 
	static Spinner spinnerDatabases, spinnerTables;
	static RuntimeExecutor runtimeExecutor;
	static TableManager tableManager;
	static RowManager rowManager;
	static ColumnManager columnManager;
	static DatabaseManager databaseManager;
	static SearchDatabaseManager searchDatabaseManager;
	static FilesUpdater filesUpdater;
	static CustomEditText g3EditText;
	static DisplayMetrics displayMetrics;
	static LayoutInflater layoutInflater;
    static ImageView imageViewPrevious, imageViewSearch, imageViewNext;
    static Intent intent;
	static String g3TempDatabasePath, selectedFileOrigPermission;
    static ExitManager exitManager;
    static BackupManager backupManager;
    static String tableSql;
    static Adapters.TablesAdapter tablesAdapter;
    static Adapters.DatabasesAdapter databasesAdapter;
    static AlertDialog errorDialog, confirmationDialog, messageDialog;
    static AlertDialog backupFailedDialog;
    static HelpAndAbout helpAndAboutDialog;
    static UserInterfaceManager uiManager;
    static InterstitialAd interstitialAd;
    static AdView adView;
	static AdManager adManager;
    static RelativeLayout uiRelativeLayoutParent;
    static InputFilter[] inputFilters = new InputFilter[1];
	static InputMethodManager inputMethodManager;
	static SharedPreferences prefs;
    static SQLiteDatabase database, backupsDatabase, infoDatabase;
    static File selectedFile, g3TempDatabaseFile, internalStorage, externalStorage;
    static File g3BackupsInfoDatabase, g3BackupsDirectory, g3InfoDbFile;
    static int parentHeight;
    static List<File> tempDatabases = new ArrayList<File>();
    static List<File> databasePaths = new ArrayList<File>();
    /**
     * Each entry is {absolute path, original permission}, added by makeReadable from the file
     * upward, so later entries are higher directories.
     */
    static List<String[]> permissions = new ArrayList<String[]>();
    static final String g3TempDatabaseName = "g3TempDatabase";
    static byte[] tempBytes = new byte[15];
    static String[] dataTypes;
    static String deviceId;
    static String errResult, inputResult, readResult;
    /**
     * Distinct ids stored in actionId to tell showSuccess and showDetailedErrorDialog which action
     * ran.
     */
    final static int ACTION_UPDATE_ROW = 0;
    final static int ACTION_RENAME_COLUMN = 1;
    final static int ACTION_RENAME_TABLE = 2;
    final static int ACTION_DELETE_ROWS = 3;
    final static int ACTION_DELETE_COLUMNS = 4;
    final static int ACTION_DELETE_TABLES = 5;
    final static int ACTION_ADD_ROWS = 6;
    final static int ACTION_ADD_COLUMNS = 7;
    final static int ACTION_ADD_TABLES = 8;
    final static int ACTION_DELETE_BACKUP = 9;
    final static int ACTION_RESTORE_BACKUP = 10;
    final static int ACTION_SET_VERSION = 11;
    final static int ACTION_COPY_COLUMNS = 13;
    final static int ACTION_EXECUTE_COMPLEX_COMMAND = 12;
    final static int ACTION_OPEN_DATABASE = 14;
    final static int ACTION_CREATE_DATABASE = 15;
    final static int ACTION_SAVE_BLOB = 16;
    final static int ACTION_ATTACH_DATABASE = 17;
    /**
     * Four text sizes per screen class; getScreenSizeCategoryAndTextSizes points textSizes at one
     * of these arrays.
     */
    final static int[] smallScreenTextSizes =
            {13, 14, 15, 16}, normalScreenTextSizes = {13, 14, 16, 17};
    final static int[] largeScreenTextSizes = {16, 18, 20, 22};
    final static int[] xLargeScreenTextSizes = {18, 22, 26, 28};
    static int textSizes[];
	
	/**
	 * Needs init to have run and menu to be set. It hides both menu groups, clears the subtitle
	 * and row views, detaches the table layout and closes any open overlay and keyboard before
	 * resetting the indices.
	 */
	static void closeDatabase(){
        
        closeDatabaseIfNotNull();
        menu.setGroupVisible(R.id.menuGroupDeleteAdd, false);
        menu.setGroupVisible(R.id.menuGroupCancelSave, false);
        activity.getActionBar().setSubtitle(null);
        linearLayoutRowParent.removeAllViews();
        uiRelativeLayoutParent.removeView(linearLayoutTable);
        g3EditText.hideIfShowing();
        rowManager.hideSelectorIfShowing();
        hideSoftInput();
        currentTableIndex = currentColumnIndex = currentRowIndex = 0;
        actionId = -1;
    }

    /**
     * Nulling the field makes repeated calls no-ops and lets openFirstTempFile install a new
     * handle afterward.
     */
    static void closeDatabaseIfNotNull(){

        if (database != null){
            
            database.close();
            database = null;
        }
    }

    static void closeCursorIfNotNull(){

        if (cursor != null)
            cursor.close();
    }

    /**
     * Walks from the last entry to the first, so removing an entry by index never shifts one not
     * yet visited. Entries whose permission can't be set back stay in the list for a later call.
     */
    static void restorePermissions(){

        for (int i = permissions.size() - 1; i >= 0; i--){

            String[] permission = permissions.get(i);

            if (runtimeExecutor.changeFilePermission(permission[0], permission[1]))
                permissions.remove(i);
        }
    }

     /**
      * Restores only the newest entry, which after makeReadable is the highest directory it
      * changed. An empty list does nothing.
      */
     static void restoreLastPermission(){

        int lastIndex = permissions.size() - 1;

        if (lastIndex > -1){

            String[] permission = permissions.get(lastIndex);

            if (runtimeExecutor.changeFilePermission(permission[0], permission[1]))
                permissions.remove(lastIndex);
        }
    }

    /**
     * Clearing first makes the list hold only the paths this call changes. Example: for an
     * unreadable /a/b/c.db, the loop sets 777 on c.db, then on /a/b, then on /a, and so on, until
     * the file can be read or the root's null parent ends the climb.
     */
    static void makeReadable(File path){

        File currentPath = path;
        permissions.clear();

            //exit if file is readable
        while (!path.canRead()){
            
            // The permission is always read from the path being climbed (currentPath), while the
            // loop test stays on the original file.
            String permission = runtimeExecutor.getFilePermission(currentPath.getAbsolutePath());
            
                //remember the file's path together with its original permission
                //and change the file's permission to read+write+execute
            if (permission != null && runtimeExecutor.changeFilePermission(currentPath.getAbsolutePath(), "777"))
                permissions.add(new String[]{currentPath.getAbsolutePath(), permission});
            else
                log("failed ", permission, " ", currentPath.getAbsolutePath());

                //repeat by now checking the permissions of this file's parent directories
            currentPath = currentPath.getParentFile();

                //stop loop if there are no more parent directories to check
            if (currentPath == null)
                break;
        }
    }

    /**
     * Compares the first 15 characters with the text every SQLite 3 file starts with. A shorter
     * file leaves '\0' characters in the buffer, so the comparison fails. A missing or unreadable
     * file returns false.
     */
    static boolean fileIsValidDatabase(String path){

        boolean valid;

        try (FileReader reader = new FileReader(path)) {

            char[] header = new char[15];

            reader.read(header);

            valid = String.valueOf(header).equals("SQLite format 3");
        }
        catch (FileNotFoundException e){
            
            log("error: ", path, " not found");
            valid = false;
        }
        catch (IOException e){

            log("error: ", e.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Joins the elements with ", " and writes null as "null", e.g. {1, null, "a"} gives "1, null,
     * a". An empty array gives "".
     */
    static String getArrayAsString(Object[] array){
        
        String arrayString = "";
        
        for (int i = 0, length = array.length; i < length; i++){
            
            arrayString += String.valueOf(array[i]);

            if (i != length - 1)
                arrayString += ", ";
        }

        return arrayString;
    }

    /**
     * Same joining as getArrayAsString, but over a List.
     */
    static String getListAsString(List<?> array){

        String arrayString = "";

        for (int i = 0, length = array.size(); i < length; i++){

            arrayString += String.valueOf(array.get(i));

            if (i != length - 1)
                arrayString += ", ";
        }

        return arrayString;
    }

    /**
     * Builds a WHERE clause that picks out the cursor's current row. With a rowid in column 0 it
     * is "rowid=<value>"; otherwise every primary key column is matched by its quoted name, e.g.
     * "name"='O''Brien' AND "id"=5 AND "note" is null. With no primary key columns and no rowid
     * it returns "".
     */
    static String getWhereClause(){
        
        String where = "";

        if (!cursorContainsRowId){
            
            String value;

            for (int i = 0; i < pKeyColumns.size(); i++) {

                int column = pKeyColumns.get(i);

                try {
                    
                    // A NULL field comes back as null here and takes the "is null" branch below.
                    value = cursor.getString(column);
                }
                catch (SQLException e) {
                    
                        //skip primary key columns whose value can't be fetched
                    continue;
                }

                if (where.length() > 0)
                    where += " AND ";

                where += String.format("\"%s\"", columnNames.get(column));

                if (value == null)
                    where += " is null";
                else {

                    // Only INTEGER and FLOAT values go in unquoted; every other field type is
                    // written as a quoted string literal.
                    int fieldType = cursor.getType(column);

                        //quote text values, escaping embedded single quotes
                    if (fieldType != Cursor.FIELD_TYPE_INTEGER && fieldType != Cursor.FIELD_TYPE_FLOAT)
                        value = String.format("'%s'", value.replace("'", "''"));

                    where += "=" + value;
                }
            }
        }
        else
            where = "rowid=" + cursor.getString(0);

        return where;
    }
	
	/**
	 * toggleSoftInput flips the keyboard's state, so the softInputShowing flag must match what is
	 * on screen, or this call would open the keyboard instead of closing it.
	 */
	static void hideSoftInput(){
		
		if (softInputShowing)
			inputMethodManager.toggleSoftInput(0, 0);
	}
    
    /**
     * Opens the first entry of tempDatabases read-write. The current database is closed and
     * replaced only after that open succeeds, so on failure it stays open and false is returned.
     * An empty list throws inside the try and also returns false.
     */
    static boolean openFirstTempFile(){

        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openDatabase(tempDatabases.get(0).getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE, new KeepDatabaseOnCorruption());
        }
        catch (Exception e){

            G.log("exception in opening db: ", e.getMessage());
            return false;
        }

        G.closeDatabaseIfNotNull();

        G.database = db;

        return true;
    }

    /**
     * A file that is no database fails the statement that met it alone. Android's default would
     * close the database and delete its files, attached ones too.
     */
    static class KeepDatabaseOnCorruption implements DatabaseErrorHandler {

        @Override
        public void onCorruption(SQLiteDatabase db) {
        }
    }

    /**
     * Returns the MD5 digest of the device's ANDROID_ID as uppercase hex, two digits per byte, so
     * 32 characters in all. Example: byte 0x0A gives "a", is padded to "0a" and ends up as "0A".
     * Returns null if MD5 is unavailable.
     */
    private static String getDeviceId(){

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String result = null;

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(androidId.getBytes());
            byte[] temp = md.digest();

            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < temp.length; i++) {

                String s = Integer.toHexString(0xff & temp[i]);

                while (s.length() < 2)
                    s = "0" + s;

                sb.append(s);
            }

            result = sb.toString();
            result = result.toUpperCase();
        }
        catch (NoSuchAlgorithmException e) {}

        return result;
    }
	
	/**
	 * Order matters: context and activity are set first because the steps after them read these
	 * fields. The widget lookups below depend on the layouts inflated just before them.
	 */
	void init(Context context){
		
		G.context = context;
        activity = (Activity) context;
		mainThread = Thread.currentThread();
        deviceId = getDeviceId();
        displayMetrics = context.getResources().getDisplayMetrics();
        getScreenSizeCategoryAndTextSizes();
        layoutInflater = activity.getLayoutInflater();
        // Looks up the platform's action bar title view by its resource name; actionBarTitle is
        // left null if no such view is found.
        int id = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        actionBarTitle = (TextView) activity.getWindow().getDecorView().findViewById(id);
		runtimeExecutor = new RuntimeExecutor();
        databasesAdapter = new Adapters.DatabasesAdapter();
        tablesAdapter = new Adapters.TablesAdapter();
		uiManager = new UserInterfaceManager();
		rowManager = new RowManager();
		columnManager	= new ColumnManager();
		tableManager = new TableManager();
		databaseManager	= new DatabaseManager();
        searchDatabaseManager = new SearchDatabaseManager();
        filesUpdater = new FilesUpdater();
        exitManager = new ExitManager();

        Class<?> cls;

        try {
            // A failed lookup is rethrown as NoClassDefFoundError, an Error, which ends init at
            // this point.
            cls = Class.forName("com.garvitra.sqliteeditor.FileBrowser");
        }
        catch (ClassNotFoundException e) {

            throw new NoClassDefFoundError(e.getMessage());
        }

        intent = new Intent(context, cls);
        // Storage roots come from environment variables; either field stays null when its variable
        // is unset.
        String internal = System.getenv("EXTERNAL_STORAGE");
        String external = System.getenv("SECONDARY_STORAGE");
        internalStorage = internal != null ? new File(internal) : null;
        externalStorage = external != null ? new File(external) : null;
        // The backups directory is a hidden folder named "." plus the package name under the
        // external storage root, e.g. /sdcard/.com.example. The temp database, info.db and
        // backupsInfo.db are all kept inside it.
        String backupsPath = String.format("%s%s.%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                        File.separator, context.getPackageName());
        g3BackupsDirectory = new File(backupsPath);
		g3TempDatabasePath = g3BackupsDirectory + File.separator + g3TempDatabaseName;
        g3TempDatabaseFile = new File(g3TempDatabasePath);
        g3InfoDbFile = new File(g3BackupsDirectory.getAbsolutePath() + File.separator + "info.db");
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        g3BackupsInfoDatabase = new File(g3BackupsDirectory.getAbsolutePath() + File.separator + "backupsInfo.db");	
		dataTypes = context.getResources().getStringArray(R.array.data_types);
        handler = new Handler();
        // The root layout is inflated without a parent. The table layout is inflated against it
        // only for layout params and is not attached here; closeDatabase removes it again.
        uiRelativeLayoutParent = (RelativeLayout) layoutInflater.inflate(R.layout.ui, null, false);
        linearLayoutTable = (LinearLayout) layoutInflater.inflate(R.layout.table, uiRelativeLayoutParent, false);
        textViewDatabaseVersion = (TextView) linearLayoutTable.findViewById(R.id.tableTextViewDatabaseVersion);
        spinnerDatabases = (Spinner) linearLayoutTable.findViewById(R.id.tableSpinnerDatabases);
        spinnerTables = (Spinner) linearLayoutTable.findViewById(R.id.tableSpinnerTables);
        textViewSql = (TextView) linearLayoutTable.findViewById(R.id.tableTextViewSql);
        scrollViewTable = (ScrollView) linearLayoutTable.findViewById(R.id.tableScrollView);
        // Table rows are added to the scroll view's first child, not to the scroll view itself.
        linearLayoutRowParent = (LinearLayout) scrollViewTable.getChildAt(0);
        linearLayoutNavigator = (LinearLayout) linearLayoutTable.findViewById(R.id.tableLinearLayoutNavigator);
        editTextSearchBox = (EditText) linearLayoutNavigator.findViewById(R.id.tableEditTextSearchBox);
        checkBoxSearchNull = (CheckBox) linearLayoutNavigator.findViewById(R.id.tableCheckboxNull);
        imageViewSearch = (ImageView) linearLayoutNavigator.findViewById(R.id.tableImageViewSearch);
        imageViewPrevious = (ImageView) linearLayoutNavigator.findViewById(R.id.tableImageViewPrevious);
        editTextCurrentRow = (EditText) linearLayoutNavigator.findViewById(R.id.tableEditTextCurrentRow);
        textViewSlash = (TextView) linearLayoutNavigator.findViewById(R.id.tableTextViewSlash);
        textViewRowCount = (TextView) linearLayoutNavigator.findViewById(R.id.tableTextViewRowCount);
        imageViewNext = (ImageView) linearLayoutNavigator.findViewById(R.id.tableImageViewNext);
        // The select-mode bar is inflated but not attached here.
        linearLayoutSelector = (LinearLayout) layoutInflater.inflate(R.layout.select_mode, linearLayoutTable, false);
        textViewRowSelectionCount = (TextView) linearLayoutSelector.findViewById(R.id.selectModeTextViewSelectionCount);
        checkBoxSelectAll = (CheckBox) linearLayoutSelector.findViewById(R.id.selectModeCheckBoxSelectAll);
        checkBoxSelect = (CheckBox) linearLayoutSelector.findViewById(R.id.selectModeCheckBoxSelect);
		g3EditText	= new CustomEditText(context);
        g3EditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        String appName = context.getPackageName();
        // The lite build is recognized only by "_lite" in the package name. Only then is the
        // selection count shown and ads set up.
        isLiteVersion = appName.contains("_lite");

        if (isLiteVersion){

            textViewRowSelectionCount.setVisibility(View.VISIBLE);
            adManager = new AdManager();
            adManager.initAds();
        }

        // A single FieldSearchManager handles the null checkbox, text changes in the search box
        // and clicks on the search icon.
        FieldSearchManager fieldSearchManager = new FieldSearchManager();
        checkBoxSearchNull.setOnCheckedChangeListener(fieldSearchManager);
        editTextCurrentRow.setOnEditorActionListener(CustomEditText.editorActionListener);
        editTextSearchBox.setOnEditorActionListener(CustomEditText.editorActionListener);
        editTextSearchBox.addTextChangedListener(fieldSearchManager);
        imageViewSearch.setOnClickListener(fieldSearchManager);
        spinnerDatabases.setAdapter(databasesAdapter);
        spinnerDatabases.setOnItemSelectedListener(databasesAdapter);
        spinnerTables.setAdapter(tablesAdapter);
        spinnerTables.setOnItemSelectedListener(tablesAdapter);
        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        // Each dialog is created once with empty placeholders. showMessageDialog and
        // showConfirmationDialog later set its title, message and buttons before each show.
        errorDialog = builder.setMessage("").setNeutralButton("Okay", null).setCancelable(false).create();
        builder = new CustomDialogBuilder(context);
        confirmationDialog = builder.setTitle("").setMessage("").setCancelable(false).setNegativeButton("", null)
                .setPositiveButton("", null).create();
        builder = new CustomDialogBuilder(context);
        messageDialog = builder.setTitle("").setMessage("").setCancelable(false).setNeutralButton("Okay", null).create();
	}

    /**
     * Masks screenLayout down to its size bits. Sizes outside the four known classes, including
     * undefined, fall back to the normal text sizes.
     */
    private void getScreenSizeCategoryAndTextSizes(){

        screenSizeCategory = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSizeCategory){

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                textSizes = smallScreenTextSizes;
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                textSizes = normalScreenTextSizes;
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                textSizes = largeScreenTextSizes;
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                textSizes = xLargeScreenTextSizes;
                break;

            default:
                textSizes = normalScreenTextSizes;
        }
    }
	
	/**
	 * Concatenates every argument with String.valueOf, so null prints as "null", and logs the
	 * result at error level under one fixed tag.
	 */
	static void log(Object... m){

		String message = "";
		
		for (Object obj : m)
			message += String.valueOf(obj);

		Log.e("sqleditor", message);
	}

	static void resetSelections(int screenRowCount){

        selections.clear();

        for (int i = 0; i < screenRowCount; i++)
            selections.add(false);

        selectionCount = 0;
    }
	
	/**
	 * The text is parsed as HTML. The same listener serves both buttons and receives
	 * BUTTON_NEGATIVE or BUTTON_POSITIVE as the which argument.
	 */
	static void showConfirmationDialog(String title, String text, DialogInterface.OnClickListener onClickListener){
		
			//show a dialog asking if a certain action should really be done
		confirmationDialog.setMessage(Html.fromHtml(text));
		confirmationDialog.setTitle(title);
        confirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", onClickListener);
        confirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", onClickListener);
		confirmationDialog.show();
	}

	/**
	 * A null listener leaves the Okay button only dismissing the dialog.
	 */
	static void showMessageDialog(String title, String text, DialogInterface.OnClickListener onClickListener){
		
			//show a message dialog with a single "Okay" button
		messageDialog.setMessage(Html.fromHtml(text));
		messageDialog.setTitle(title);
        messageDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay", onClickListener);
		messageDialog.show();
	}

    /**
     * Reports how many items of a batch action succeeded and lists each logged error. Success is
     * the batch size minus the error count, e.g. 10 selected rows with 2 errors shows success=8,
     * failed=2. For column deletes the whole selection counts as success.
     */
    private static void showDetailedErrorDialog(){

        String title = null, text;
        int errors = errorLog.size();
        DialogInterface.OnClickListener onClick = null;

        // For any actionId outside the five cases below, title and onClick stay null and success
        // is reported as 0.
        successCount = 0;

        switch (actionId){

            case G.ACTION_DELETE_ROWS:

                title = "Delete rows";
                successCount = selectionCount - errors;
                onClick = rowManager;
                break;

            case G.ACTION_DELETE_TABLES:

                title = "Delete tables";
                successCount = selectionCount - errors;
                onClick = tableManager;
                break;

            case G.ACTION_DELETE_COLUMNS:

                title = "Delete columns";
                // Column deletes don't subtract errors, so failures still appear in the list while
                // success equals the whole selection.
                successCount = selectionCount;
                onClick = columnManager;
                break;

            case G.ACTION_ADD_ROWS:

                title = "Add rows";
                // Added rows are counted from the row manager's queue rather than the selection.
                successCount = rowManager.getRowQueueCount() - errors;
                onClick = rowManager;
                break;

            case G.ACTION_ADD_COLUMNS:

                title = "Add columns";
                successCount = columnManager.getColumnQueueCount() - errors;
                onClick = columnManager;
                break;
        }

        messageDialog.setTitle(title);

        // The message is HTML, rendered through Html.fromHtml in showMessageDialog.
        text = "success=<b>%s</b>;\t\t" +
                "failed=<font color=red><b>%s</b></font>" +
                "<br></br><br></br>";

        text = String.format(text, successCount, errors);

        // The errors heading is added only when at least one error was logged; each error then
        // becomes its own red-starred line.
        if (errorLog.size() > 0)
            text += "<b>errors</b>:";

        for (String error : errorLog){

            text += "<br>" + "<font color=red>*</font>" + error + "</br>";
        }

        G.showMessageDialog(title, text, onClick);
    }

	/**
	 * Goes through the shared message dialog, so the message is rendered as HTML.
	 */
	static void showErrorDialog(String message){
		
		showMessageDialog("Encountered error", message, null);
	}
	
	static void showSoftInput(){
		
			//show the soft input keyboard only if it's not already showing
		if (!softInputShowing)
			inputMethodManager.toggleSoftInput(0, 0);
	}

	/**
	 * Returns false only for the five batch actions, after showing the detailed dialog. The six
	 * single-item actions get a toast and return true. Any other actionId, such as -1 or
	 * ACTION_OPEN_DATABASE, shows nothing and returns true.
	 */
	static boolean showSuccess(){
		
		boolean success = true;
		
		switch (actionId){
			
			case G.ACTION_ADD_COLUMNS:
            case G.ACTION_DELETE_COLUMNS:
            case G.ACTION_DELETE_ROWS:
            case G.ACTION_DELETE_TABLES:
            case G.ACTION_ADD_ROWS:

                showDetailedErrorDialog();

                success = false;
				break;

            case G.ACTION_UPDATE_ROW:
            case G.ACTION_RENAME_COLUMN:
            case G.ACTION_RENAME_TABLE:
            case G.ACTION_COPY_COLUMNS:
            case G.ACTION_SET_VERSION:
            case G.ACTION_ADD_TABLES:

                String text;

                switch (actionId) {

                    case G.ACTION_COPY_COLUMNS:

                        text = "successfully copied columns";
                        break;

                    case G.ACTION_UPDATE_ROW:

                        text = "successfully updated row";
                        break;

                    case G.ACTION_SET_VERSION:

                        text = "successfully changed database version";
                        break;

                    case G.ACTION_ADD_TABLES:

                        text = "successfully added table";
                        break;

                    case G.ACTION_RENAME_COLUMN:

                        text = "successfully renamed column";
                        break;

                    case G.ACTION_RENAME_TABLE:

                        text = "successfully renamed table";
                        break;

                    default:
                        text = null;
                }

                G.toast(text);
		}
		
		return success;
	}
	
	/**
	 * Joins its arguments the same way log does and shows them as a short toast on G.context.
	 */
	static void toast(Object... s){
	/**
		show a toast message
	*/
		
		String message = "";
		
		for (Object obj : s)
			message += String.valueOf(obj);

        Toast.makeText(G.context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The two menu groups are kept mutually exclusive: showing Cancel/Save hides Delete/Add, and
	 * hiding it shows them again.
	 */
	static void toggleCancelSaveMenu(boolean show){
		
		menu.setGroupVisible(R.id.menuGroupCancelSave, show);
		menu.setGroupVisible(R.id.menuGroupDeleteAdd, !show);
	}

    /**
     * The constructor does no setup; init fills the static fields.
     */
    public G(){}
}
