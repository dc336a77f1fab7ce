// Stand-in for the vendor SDK class com.secure.comm.app.SPApplication, written from the app's calls:
// holds the UI locale and OEM name the app hands to the SDK (the locale formats SPStringUtil dates).
package com.secure.comm.app;

import android.util.Log;

import com.secure.comm.utils.SPLogUtil;

import java.util.Locale;

public class SPApplication {
	private static Locale sLocale;
	private static String sOEMName = "";

	public static void setLocale(Locale locale) {
		sLocale = locale;
	}

	/** The locale set by the app, or the system default when none was set. */
	public static Locale getLocale() {
		return sLocale != null ? sLocale : Locale.getDefault();
	}

	public static void setOEMName(String name) {
		sOEMName = name != null ? name : "";
		SPLogUtil.write(Log.INFO, "SPApplication", "OEM name: " + sOEMName, null);
	}
}
