// Stand-in for the vendor SDK class com.secure.comm.SPLog, written from the app's calls:
// a tagged logger writing to android.util.Log and to the SDK log file (see SPLogUtil).
package com.secure.comm;

import android.util.Log;

import com.secure.comm.utils.SPLogUtil;

public class SPLog {
	private final String mTag;

	private SPLog(String tag) {
		mTag = tag;
	}

	public static SPLog getLogp(String tag) {
		return new SPLog(tag);
	}

	public void v(String fmt, Object... args) {
		SPLogUtil.write(Log.VERBOSE, mTag, SPLogUtil.format(fmt, args), null);
	}

	public void v(Throwable tr) {
		SPLogUtil.write(Log.VERBOSE, mTag, "", tr);
	}

	public void i(Throwable tr) {
		SPLogUtil.write(Log.INFO, mTag, "", tr);
	}
}
