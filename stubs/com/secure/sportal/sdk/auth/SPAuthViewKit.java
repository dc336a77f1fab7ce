// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.secure.comm.utils.SPRunnable;
import com.secure.sportal.sdk.SPVPNTool;

/** PIN dialog of the TF/SD crypto card (see SPVPNTool for the stand-in card). */
public class SPAuthViewKit {

	/**
	 * Asks for the card PIN (preset with pin) and checks it by opening the card. On success sets
	 * onOk.mUserObject to the PIN and runs onOk on the UI thread; a wrong PIN asks again.
	 */
	public static void verifySdcardPin(Activity activity, String pin, String cipher, String container,
			String app, SPRunnable<String> onOk) {
		showPinDialog(activity, pin, container, app, onOk, null);
	}

	private static void showPinDialog(final Activity activity, String pin, final String container,
			final String app, final SPRunnable<String> onOk, String error) {
		if (activity.isFinishing()) return;
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint("PIN");
		if (pin != null) input.setText(pin);
		new AlertDialog.Builder(activity)
				.setTitle("请输入证书介质 PIN 码")
				.setMessage(error)
				.setView(input)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String entered = input.getText().toString();
						new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean ok = SPVPNTool.getTFCertInfo(entered, app, container).notAfter > 0;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (ok) {
											onOk.mUserObject = entered;
											onOk.run();
										} else {
											showPinDialog(activity, "", container, app, onOk, "PIN 码错误或未找到证书介质");
										}
									}
								});
							}
						}, "verifySdcardPin").start();
					}
				})
				.show();
	}
}
