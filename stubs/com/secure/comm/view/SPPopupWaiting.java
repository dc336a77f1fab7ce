// Stand-in for the vendor SDK class com.secure.comm.view.SPPopupWaiting, written from the app's calls:
// builds (does not show) a spinner dialog, an android.app.ProgressDialog, with the given buttons.
package com.secure.comm.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class SPPopupWaiting {
	private final ProgressDialog mDialog;

	private SPPopupWaiting(ProgressDialog dialog) {
		mDialog = dialog;
	}

	public static SPPopupWaiting create(Context context, CharSequence message, SPPopupClosedListener listener,
			CharSequence positive, CharSequence negative, CharSequence neutral) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		SPPopupMsgBox.addButtons(dialog, listener, positive, negative, neutral);
		return new SPPopupWaiting(dialog);
	}

	public AlertDialog dialog() {
		return mDialog;
	}
}
