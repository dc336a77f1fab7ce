// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Calls into the SecID token app (stood in for by SPSecIDActivity). Results come back to the
 * caller's onActivityResult: request 36024 with "totp_token" and "secid_username", request 36023
 * with "secid_errcode".
 */
public class LibSecIDSDKLite {
	/** Package of an OEM build of the SecID app; none in this build. */
	public static String secid_oem_package_name = null;

	public static void authorizeApp(Activity activity, String host, int port, String user, String qrcodeData,
			String reserved1, String reserved2) {
		Intent intent = new Intent(activity, SPSecIDActivity.class);
		intent.putExtra(SPSecIDActivity.EXTRA_QRCODE, qrcodeData == null ? "" : qrcodeData);
		activity.startActivityForResult(intent, 36023);
	}

	public static void generateToken(Activity activity, String host, int port, String user, boolean autoCommit) {
		activity.startActivityForResult(new Intent(activity, SPSecIDActivity.class), 36024);
	}
}
