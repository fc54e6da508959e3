/*
 * Builds the help and about dialogs on first use, keeps each in a field and shows that same
 * instance on later calls. The version and label text is therefore fixed when the dialog is first
 * built.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.text.Html;

/**
 * The help and about dialogs, built once each and shown again on every later use.
 */
class HelpAndAbout {

    /**
     * HTML turned into styled text by Html.fromHtml; each <br><br> gives a paragraph break.
     */
    private static final String HELP = "<b>open</b>: browse to a database file, create one, or search"
            + " storage or an application's data for databases.<br><br>"
            + "Pick the database and the table at the top; the fields of the current row show below."
            + " Edit a field, then <b>save</b>. <b>add</b> and <b>delete</b> work on rows, columns"
            + " and tables.<br><br>"
            + "Long-press a column name to rename it, the table picker to rename the table, and the"
            + " version to set it.<br><br>"
            + "The navigator at the bottom searches the table for the text typed (or for null) and"
            + " moves to the row number typed.";

    private AlertDialog helpDialog, aboutDialog;

    void showHelp() {
        if (helpDialog == null)
            helpDialog = new CustomDialogBuilder(G.context).setTitle("Help")
                    .setMessage(Html.fromHtml(HELP)).setNeutralButton("Okay", null).create();
        helpDialog.show();
    }

    void showAbout() {
        if (aboutDialog == null) {
            // Stays empty if the package can't be found, so the message then ends in "version "
            // with nothing after it.
            String versionName = "";
            try {
                versionName = G.context.getPackageManager()
                        .getPackageInfo(G.context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            CharSequence label = G.context.getApplicationInfo().loadLabel(G.context.getPackageManager());
            // The message puts the app label and the version on two lines, for example "SQLite
            // Editor", then "version 1.0".
            aboutDialog = new CustomDialogBuilder(G.context).setTitle("About")
                    .setMessage(String.format("%s\nversion %s", label, versionName))
                    .setNeutralButton("Okay", null).create();
        }
        aboutDialog.show();
    }
}
