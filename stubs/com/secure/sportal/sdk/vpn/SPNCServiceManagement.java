// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;

/** Starts and stops the tunnel service SPNCService. */
public class SPNCServiceManagement {

	public static void startNC(Context context, SPNCDataInfo info) {
		Intent intent = new Intent(context, SPNCService.class);
		intent.putExtra(SPNCService.EXTRA_INFO, info);
		context.startService(intent);
	}

	public static void stopNC(Context context) {
		context.stopService(new Intent(context, SPNCService.class));
	}
}
