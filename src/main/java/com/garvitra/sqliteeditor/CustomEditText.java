/*
 * An EditText that temporarily stands in for a label on the table screen (the database version
 * text, the table spinner or a column-name label) so the user can edit it in place, and that also
 * drives row and column navigation through keyboard actions. Each showAs method disables the
 * surrounding controls, copies the replaced view's text, typeface and pixel size, swaps itself
 * into the parent, and shows the keyboard after a delay. hideIfShowing re-enables the controls and
 * puts the saved view back. The replaced view lives in the static removedView, so only the latest
 * swap can be undone.
 */
package com.garvitra.sqliteeditor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomEditText extends EditText {

    /**
     * Static, so it is shared by every instance; set by each showAs method and read back by
     * hideIfShowing to restore the original view.
     */
    private static View removedView;
    /**
     * One listener instance, built once in the static block and shared by all instances; it keeps
     * no state of its own.
     */
    static final OnEditorActionListener editorActionListener;
    /**
     * Per-instance params reused across swaps; showAsTable and showAsColumn overwrite width and
     * height with the replaced view's size, so the field fills the same space.
     */
    private final ViewGroup.LayoutParams layoutParams
            = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );

    static {
        editorActionListener = new EditorActionListener();
    }

    /**
     * Constructor for in-place editing in code: selecting all text on focus lets the first
     * keystroke replace the old value, and the text is centred with small padding over a stroke
     * background.
     */
    public CustomEditText(Context context) {
        super(context);
        setLayoutParams(layoutParams);
        setSelectAllOnFocus(true);
        setOnEditorActionListener(editorActionListener);
        setBackgroundResource(R.drawable.selector_stroke_black_brown);
        setPadding(3, 1, 3, 1);
        setGravity(Gravity.CENTER);
    }

    /**
     * Inflation constructor: applies only the layout params and the shared editor listener,
     * leaving everything else to the XML attributes.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(layoutParams);
        setOnEditorActionListener(editorActionListener);
    }

    /**
     * Static nested class, so it holds no view reference; it works only from the TextView passed
     * in and from G.
     */
    private static class EditorActionListener implements
            OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                    moveToPosition();
                    return true;
                case EditorInfo.IME_ACTION_NEXT:
                    // jump to first column editText if user hits next from last
                    // column editText in row view
                    ViewGroup columnRow = (ViewGroup) v.getParent();
                    ViewGroup rowViewGroup = (ViewGroup) columnRow.getParent();
                    int lastChildIndex = rowViewGroup.getChildCount() - 1;
                    if (columnRow == rowViewGroup.getChildAt(lastChildIndex)) {
                        ViewGroup firstColumnRow = (ViewGroup) rowViewGroup
                                .getChildAt(0);
                        firstColumnRow.findViewById(
                                R.id.columnFieldEditTextField
                        ).requestFocus();
                        return true;
                    }
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * Reads a 1-based row number from the current-row field, moves the shared cursor there and
     * redisplays that row. An empty field does nothing.
     */
    private static final void moveToPosition() {
        if (G.editTextCurrentRow.length() != 0) {
            // x is indexOf G.cursor + 1, so indexOf must be x - 1 for moveToPostion(int)
            int index = Integer
                    .valueOf(G.editTextCurrentRow.getText().toString()) - 1;
            // Example: typing 1 gives index 0. Typing 0 gives -1, which is refused before the
            // cursor is touched. A number beyond the row count is refused because moveToPosition
            // returns false.
            if (index >= 0 && G.cursor.moveToPosition(index)) {
                // The row index changes only after the cursor move succeeded, so it stays in step
                // with the cursor position.
                G.currentRowIndex = index;
                G.uiManager.displayTableRow(G.currentTableIndex, G.currentRowIndex);
                G.uiManager.updateCheckboxIfInSelectionMode();
            } else {
                G.toast("invalid position");
            }
        }
    }

    /**
     * Makes the database-version label number-only editable. The Cancel menu item is relabelled
     * Save and routed to the UI manager, the other controls are disabled, and this field takes the
     * label's slot at index 1 using the label's own layout params.
     */
    final void showAsDatabaseVersion() {
        G.menu.findItem(R.id.menuCancel).setTitle("Save")
                .setOnMenuItemClickListener(G.uiManager);
        G.toggleCancelSaveMenu(true);
        enableViews(false);
        LinearLayout databaseLinearLayout = (LinearLayout) G.linearLayoutTable
                .findViewById(R.id.tLinearLayout);
        // Saved before the label is removed, so hideIfShowing can put it back.
        removedView = G.textViewDatabaseVersion;
        TextView databaseVersionTextView = (TextView) removedView;
        final CharSequence text = databaseVersionTextView.getText();
        setTypeface(databaseVersionTextView.getTypeface());
        setText(text);
        // The hint repeats the old value, so it stays visible if the user clears the text.
        setHint(text);
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                databaseVersionTextView.getTextSize());
        setInputType(InputType.TYPE_CLASS_NUMBER);
        databaseLinearLayout.removeView(databaseVersionTextView);
        databaseLinearLayout.addView(this, 1,
                databaseVersionTextView.getLayoutParams());
        requestFocus();
        showSoftInputDelayed();
    }

    /**
     * Same swap, used for renaming the current table. The spinner is replaced by this field
     * holding the table name, Save is routed to the table manager, and G.actionId marks which edit
     * is active.
     */
    final void showAsTable() {
        G.actionId = G.ACTION_RENAME_TABLE;
        G.menu.findItem(R.id.menuCancel).setTitle("Save")
                .setOnMenuItemClickListener(G.tableManager);
        G.toggleCancelSaveMenu(true);
        enableViews(false);
        LinearLayout tableLinearLayout = (LinearLayout) G.linearLayoutTable
                .getChildAt(0);
        final String name = G.tables[G.currentTableIndex];
        TextView spinnerTableTextView = (TextView) G.spinnerTables
                .getSelectedView();
        setTypeface(spinnerTableTextView.getTypeface());
        setText(name);
        setHint(name);
        setInputType(InputType.TYPE_CLASS_TEXT);
        // getTextSize returns pixels, so passing COMPLEX_UNIT_PX keeps the size exact instead of
        // scaling it again as sp.
        float textSize = spinnerTableTextView.getTextSize();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        G.toggleCancelSaveMenu(true);
        removedView = G.spinnerTables;
        tableLinearLayout.removeView(G.spinnerTables);
        // Width and height come from the spinner's last layout, so the field matches the spinner's
        // footprint.
        layoutParams.width = removedView.getWidth();
        layoutParams.height = removedView.getHeight();
        tableLinearLayout.addView(this, layoutParams);
        requestFocus();
        showSoftInputDelayed();
    }

    private final void showSoftInputDelayed() {
        // Posts to G.handler so the keyboard is requested 200 ms later, after the swapped-in view
        // has had time to be laid out and take focus.
        G.handler.postDelayed(new ShowSoftInputRunnable(), 200);
    }

    /**
     * Inner runnable whose only job is to call G.showSoftInput when the handler runs it.
     */
    class ShowSoftInputRunnable implements Runnable {
        @Override
        public void run() {
            G.showSoftInput();
        }
    }

    /**
     * Column rename: finds the current column's row view by G.currentColumnIndex and replaces its
     * column-name label with this field.
     */
    final void showAsColumn() {
        G.actionId = G.ACTION_RENAME_COLUMN;
        G.menu.findItem(R.id.menuCancel).setTitle("save")
                .setOnMenuItemClickListener(G.columnManager);
        G.toggleCancelSaveMenu(true);
        enableViews(false);
        LinearLayout rowEditText = (LinearLayout) G.linearLayoutRowParent.getChildAt(G.currentColumnIndex);
        removedView = rowEditText.findViewById(R.id.columnFieldTextViewColumn);
        TextView columnNameTextView = (TextView) removedView;
        setInputType(InputType.TYPE_CLASS_TEXT);
        final CharSequence text = columnNameTextView.getText();
        setTypeface(columnNameTextView.getTypeface());
        float textSize = columnNameTextView.getTextSize();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setText(text);
        setHint(text);
        rowEditText.removeView(columnNameTextView);
        layoutParams.width = removedView.getWidth();
        layoutParams.height = removedView.getHeight();
        // Index 0 matches hideIfShowing, which re-adds the label at 0 when G.actionId is
        // ACTION_RENAME_COLUMN.
        rowEditText.addView(this, 0, layoutParams);
        requestFocus();
        showSoftInputDelayed();
    }

    /**
     * Undoes any showAs call: re-enables the controls and, if this field is still attached, swaps
     * removedView back in. A second call finds no parent and only re-enables.
     */
    final void hideIfShowing() {
        enableViews(true);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(CustomEditText.this);
            // Column labels go back to index 0; the version label and the spinner go back to index
            // 1.
            int indexOfView = (G.actionId == G.ACTION_RENAME_COLUMN) ? 0 : 1;
            parent.addView(removedView, indexOfView);
        }
    }

    /**
     * Enables or disables every control that could change the current database, table or row
     * during an in-place edit. When G.actionId is ACTION_UPDATE_ROW, the per-column field and
     * label pairs are left untouched.
     */
    final void enableViews(boolean enabled) {
        G.spinnerTables.setEnabled(enabled);
        if (G.actionId != G.ACTION_UPDATE_ROW) {
            final int viewsPerRow = G.linearLayoutRowParent.getChildCount();
            for (int i = 0; i < viewsPerRow; i++) {
                View view = G.linearLayoutRowParent.getChildAt(i);
                // Each child of the row parent is expected to contain both the field id and the
                // label id.
                view.findViewById(R.id.columnFieldEditTextField).setEnabled(enabled);
                view.findViewById(R.id.columnFieldTextViewField).setEnabled(enabled);
            }
        }
        G.spinnerDatabases.setEnabled(enabled);
        G.editTextSearchBox.setEnabled(enabled);
        G.checkBoxSearchNull.setEnabled(enabled);
        G.imageViewSearch.setEnabled(enabled);
        G.imageViewPrevious.setEnabled(enabled);
        G.editTextCurrentRow.setEnabled(enabled);
        G.textViewSlash.setEnabled(enabled);
        G.textViewRowCount.setEnabled(enabled);
        G.imageViewNext.setEnabled(enabled);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        final int id = getId();
        int imeOptions = EditorInfo.IME_ACTION_NONE;
        if (id == R.id.columnFieldEditTextField) {
            imeOptions = EditorInfo.IME_ACTION_NEXT;
        } else if (id == R.id.tableEditTextCurrentRow) {
            imeOptions = EditorInfo.IME_ACTION_GO;
        }
        outAttrs.imeOptions = imeOptions;
        return connection;
    }
}
