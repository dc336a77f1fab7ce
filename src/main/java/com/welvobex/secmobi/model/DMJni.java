/*
 * Loads the deviceManager native library when the class is first used and lets native code pass a
 * string back, which JavaCallback stores in MqttService.JniMsg.
 */
package com.welvobex.secmobi.model;

import android.util.Log;

public class DMJni {
	private static final String LOG = "DMJni";
	static {
		System.loadLibrary("deviceManager");
	}
	public native int request(int msgid, String msg);
	public String JavaCallback(String data)
	{
		Log.d(LOG, "JavaCallback called: " + data);
		MqttService.JniMsg = data;
		return "JavaCallback return String";
	}
}
