// Stand-in for the vendor SDK class com.secure.comm.view.SPPopupClosedListener, written from the app's
// calls: told which button closed an SPPopupMsgBox/SPPopupWaiting dialog; both callbacks default to nothing.
package com.secure.comm.view;

import android.content.DialogInterface;

public abstract class SPPopupClosedListener {

	/** The dialog was closed with its positive (first) button. */
	public void onDismissPositive(DialogInterface dialog) {
	}

	/** The dialog was closed with its negative (second) button. */
	public void onDismissNegative(DialogInterface dialog) {
	}
}
