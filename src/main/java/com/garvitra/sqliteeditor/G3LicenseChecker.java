/*
 * Runs the licence check through the licensing library and reacts to its callback. On allow, it
 * records the result in G.infoDatabase and resumes loading through UI.continueLoading. On refusal,
 * it shows a dialog that can't be cancelled, and this same object handles that dialog's two
 * buttons in onClick. The ProgressDialog passed in is dismissed on either answer.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Asks the licence service whether this copy of the full build is licensed. Allowed, the answer
 * is remembered in the info table and loading goes on; refused, loading stops at a dialog.
 */
class G3LicenseChecker implements LicenseCheckerCallback, View.OnClickListener {

	private final ProgressDialog dialog;

	G3LicenseChecker(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	void checkLicense() {
		new LicenseChecker(G.context).checkAccess(this);
	}

	@Override
	public void allow(int reason) {
		// The row is updated before the database is closed, and loading resumes only after the
		// progress dialog is dismissed.
		G.infoDatabase.execSQL("update info set value=? where name=?;", new Object[] { "543545", "code" });
		G.infoDatabase.close();
		dialog.dismiss();
		UI.continueLoading();
	}

	@Override
	public void dontAllow(int reason) {
		dialog.dismiss();
		View dView = G.layoutInflater.inflate(R.layout.alert_dialog, null);
		((TextView) dView.findViewById(R.id.alertDialogTextViewMessage))
				.setText("This copy is not licensed. Please buy it from the store.");
		Button btn1 = (Button) dView.findViewById(R.id.alertDialogButton1);
		Button btn2 = (Button) dView.findViewById(R.id.alertDialogButton2);
		btn1.setText("Exit");
		btn1.setOnClickListener(this);
		btn2.setText("Buy");
		btn2.setOnClickListener(this);
		// Not cancelable, so the user has to choose Exit or Buy.
		AlertDialog notLicensedDialog = new CustomDialogBuilder(G.context).setTitle("Not licensed")
				.setView(dView).setCancelable(false).create();
		notLicensedDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Button 1 is Exit; any other view, here only Buy, opens the store page.
		if (v.getId() == R.id.alertDialogButton1) {
			G.toast("exiting");
			UI.destroyDelayed(1000);
		} else {
			try {
				G.activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + G.context.getPackageName())));
			} catch (ActivityNotFoundException anfe) {
				G.activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + G.context.getPackageName())));
			}
		}
	}
}
