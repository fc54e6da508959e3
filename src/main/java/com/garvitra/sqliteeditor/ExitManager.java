/*
 * Builds and shows an exit dialog with four stacked buttons: cancel, open an email chooser for a
 * bug report, exit after scheduling the app's store page, or exit outright. Each button first
 * hides the dialog. Exiting goes through UI.destroyDelayed after one second, except in the lite
 * build with a loaded interstitial ad, where the ad is shown instead. The dialog and buttons are
 * built once in the constructor on G.context and reused for every showing.
 */
package com.garvitra.sqliteeditor;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

class ExitManager implements View.OnClickListener {

    private final LinearLayout parent
            = new LinearLayout(G.context);
    private final Button buttonCancel
            = new Button(G.context);
    private final Button buttonReportBug
            = new Button(G.context);
    private final Button buttonExitAndRate
            = new Button(G.context);
    private final Button buttonExit
            = new Button(G.context);
    /**
     * Used to load the app's display label for the dialog message and the bug-report subject.
     */
    private final ApplicationInfo appInfo = G.context.getApplicationInfo();

    private final CharSequence appName
            = appInfo.loadLabel(G.context.getPackageManager());

    private AlertDialog dialog;

    /**
     * Buttons are stacked top to bottom as Cancel, Report bugs, Exit and Rate, Exit. Cancel needs
     * no branch in onClick, because hiding the dialog is all it does.
     */
    ExitManager() {
        dialog = new CustomDialogBuilder(G.context)
                .setMessage(String.format("Exit %s?", appName))
                .setView(parent)
                .create();

        buttonCancel.setGravity(Gravity.CENTER);
        buttonCancel.setText("Cancel");
        buttonCancel.setOnClickListener(this);
        buttonReportBug.setGravity(Gravity.CENTER);
        buttonReportBug.setText("Report bugs");
        buttonReportBug.setOnClickListener(this);
        buttonExitAndRate.setGravity(Gravity.CENTER);
        buttonExitAndRate.setText("Exit and Rate");
        buttonExitAndRate.setOnClickListener(this);
        buttonExit.setGravity(Gravity.CENTER);
        buttonExit.setText("Exit");
        buttonExit.setOnClickListener(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.addView(buttonCancel);
        parent.addView(buttonReportBug);
        parent.addView(buttonExitAndRate);
        parent.addView(buttonExit);
    }

    private void startEmailIntent() {
        // The message/rfc822 type makes the chooser offer email apps, and the recipient is a fixed
        // support address.
        Intent i = new Intent(Intent.ACTION_SEND, Uri
                .parse("mailto:"));
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@developer.example"});
        // The subject combines the app label and version name; if the package info cannot be read,
        // no subject is set.
        try {
            i.putExtra(Intent.EXTRA_SUBJECT, String.format(
                    "Bug report for %s %s",
                    appName, G.context.getPackageManager()
                            .getPackageInfo(G.context.getPackageName(),
                                    0).versionName));
        } catch (PackageManager.NameNotFoundException e) {

        }
        G.context.startActivity(Intent.createChooser(i, "Send email via"));
    }

    @Override
    public void onClick(View v) {
        // Hiding rather than dismissing keeps the same dialog for later showings.
        dialog.hide();
        if (v == buttonReportBug) {
            startEmailIntent();
        } else if (v == buttonExit) {
            // With a loaded ad in the lite build, the ad is shown and no exit is scheduled here.
            if (G.isLiteVersion
                    && G.interstitialAd.isLoaded()) {
                G.interstitialAd.show();
            } else {
                G.toast("exiting");
                final int delay = 1000;
                UI.destroyDelayed(delay);
            }
        } else if (v == buttonExitAndRate) {
            exitAndRate();
        }
    }

    /**
     * Builds a market link to this package's store listing and hands it to a one-shot alarm.
     */
    final void exitAndRate() {
        Intent goToMarket;
        try {
            Uri goToPlayUri = Uri
                    .parse("market://details?id=" + G.context.getPackageName());
            goToMarket = new Intent(Intent.ACTION_VIEW, goToPlayUri);
        } catch (ActivityNotFoundException e) {
            Uri goToWebUri = Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + G.context.getPackageName());
            goToMarket = new Intent(Intent.ACTION_VIEW, goToWebUri);
        }

        // schedule the store page to open shortly after the app closes
        final PendingIntent pendingGotoMarketIntent = PendingIntent
                .getActivity(G.context, 0, goToMarket,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) G.context
                .getSystemService(Context.ALARM_SERVICE);
        final int delay = 1000;
        // RTC uses wall-clock time, so the alarm fires at now plus 1000 ms and does not wake the
        // device.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay,
                pendingGotoMarketIntent);

        // Uses the same 1000 ms delay as the alarm, so the app closes and the store launch fall at
        // about the same moment.
        UI.destroyDelayed(delay);
    }

    final void showExitDialog() {
        dialog.show();
    }
}
