// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk.app;

import android.content.Context;

/** SDK entry: keeps the application context for the SDK's stand-ins. */
public class SPLoginActivity {
	private static Context sAppContext;

	public static void initSecurePortal(Context context) {
		sAppContext = context.getApplicationContext();
	}

	/** The context given to initSecurePortal, or null before it ran. */
	public static Context getAppContext() {
		return sAppContext;
	}
}
