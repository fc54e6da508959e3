/*
 * Builds AlertDialogs with the soft keyboard forced visible and a show listener attached. On the
 * first show, the listener resizes the three buttons, centres and resizes the message, and resizes
 * any list rows.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

//providing OnShowListener and setting text sizes for buttons, message and list items  
class CustomDialogBuilder extends AlertDialog.Builder {
	
	CustomDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog create() {
		AlertDialog alertDialog = super.create();
		// Every dialog built through this builder keeps the soft keyboard visible when it opens,
		// whether or not it has an input field.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.setOnShowListener(new ShowListener());
		return alertDialog;
	}

	class ShowListener implements DialogInterface.OnShowListener{	
		/**
		 * Starts false and is set after the first pass, so showing the same dialog again skips the
		 * resizing.
		 */
		boolean customized;
		@Override
		public void onShow(DialogInterface dialog) {
			if(!customized){
				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[3]);
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[3]);
				alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[3]);
				
				TextView textMessage = (TextView)alertDialog.findViewById(android.R.id.message);
				// Dialogs without a message have no such view, so this is skipped for them.
				if(textMessage!=null){
					textMessage.setGravity(Gravity.CENTER);
					textMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[1]);
				}
				ListView listView = alertDialog.getListView();
				if(listView!=null){
					// Only rows currently laid out as children are resized, and each one is cast
					// to CheckedTextView.
					for(int i=0;i<listView.getChildCount();i++){
						((CheckedTextView)listView.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[1]);
					}
				}
				customized = true;
			}
		}
		
	}

}
