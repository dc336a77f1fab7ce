// Stand-in for the vendor SDK class com.secure.PLog, written from the app's calls:
// a static logger that writes to android.util.Log and to the SDK log file (see SPLogUtil).
package com.secure;

import android.util.Log;

import com.secure.comm.utils.SPLogUtil;

public class PLog {
	private static final String TAG = "PLog";

	public static void v(String fmt, Object... args) {
		SPLogUtil.write(Log.VERBOSE, TAG, SPLogUtil.format(fmt, args), null);
	}

	public static void v(Throwable tr) {
		SPLogUtil.write(Log.VERBOSE, TAG, "", tr);
	}

	public static void d(Throwable tr) {
		SPLogUtil.write(Log.DEBUG, TAG, "", tr);
	}

	public static void i(String fmt, Object... args) {
		SPLogUtil.write(Log.INFO, TAG, SPLogUtil.format(fmt, args), null);
	}

	public static void i(Throwable tr) {
		SPLogUtil.write(Log.INFO, TAG, "", tr);
	}
}
