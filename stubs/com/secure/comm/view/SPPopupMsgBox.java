// Stand-in for the vendor SDK class com.secure.comm.view.SPPopupMsgBox, written from the app's calls:
// message boxes on android.app.AlertDialog. Button texts are given positive, negative, neutral; an
// empty text leaves that button out. Positive/negative clicks reach the SPPopupClosedListener.
package com.secure.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class SPPopupMsgBox {

	public static void popup(Context context, CharSequence title, CharSequence msg) {
		popup(context, title, msg, null, context.getText(android.R.string.ok));
	}

	public static void popup(Context context, CharSequence title, CharSequence msg,
			SPPopupClosedListener listener, CharSequence okText) {
		msgbox(context, title, msg, listener, okText, null, null);
	}

	public static void msgbox(Context context, CharSequence title, CharSequence msg,
			SPPopupClosedListener listener, CharSequence positive, CharSequence negative, CharSequence neutral) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).create();
		dialog.setCanceledOnTouchOutside(false);
		addButtons(dialog, listener, positive, negative, neutral);
		dialog.show();
	}

	/** Adds the non-empty buttons; positive and negative clicks call the listener. */
	static void addButtons(AlertDialog dialog, final SPPopupClosedListener listener,
			CharSequence positive, CharSequence negative, CharSequence neutral) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener == null) {
					return;
				}
				if (which == DialogInterface.BUTTON_POSITIVE) {
					listener.onDismissPositive(d);
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					listener.onDismissNegative(d);
				}
			}
		};
		if (!TextUtils.isEmpty(positive)) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, click);
		}
		if (!TextUtils.isEmpty(negative)) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, click);
		}
		if (!TextUtils.isEmpty(neutral)) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutral, click);
		}
	}
}
