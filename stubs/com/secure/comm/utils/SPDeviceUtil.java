// Stand-in for the vendor SDK class com.secure.comm.utils.SPDeviceUtil, written from the app's calls:
// one process-wide, mutable (thread-safe) map of device facts from android.os.Build and Settings (the app adds
// "antivirus" to it), the device name and a tablet check.
package com.secure.comm.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.UUID;

public class SPDeviceUtil {
	private static final Map<String, String> sInfo = new ConcurrentHashMap<String, String>();

	/** The same map on every call; a null context is accepted (devid is filled once a context comes). */
	public static Map<String, String> getDeviceInfo(Context context) {
		synchronized (sInfo) {
			if (sInfo.isEmpty()) {
				sInfo.put("os", "android");
				sInfo.put("os_version", String.valueOf(Build.VERSION.RELEASE));
				sInfo.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
				sInfo.put("manufacturer", String.valueOf(Build.MANUFACTURER));
				sInfo.put("brand", String.valueOf(Build.BRAND));
				sInfo.put("model", String.valueOf(Build.MODEL));
				sInfo.put("product", String.valueOf(Build.PRODUCT));
				sInfo.put("antivirus", "0");
			}
			if (context != null && !sInfo.containsKey("devid")) {
				SPLogUtil.attach(context.getApplicationContext());
				String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (TextUtils.isEmpty(id)) {
					// No ANDROID_ID: a stable id derived from the build fingerprint.
					id = UUID.nameUUIDFromBytes(Build.FINGERPRINT.getBytes()).toString().replace("-", "").substring(0, 16);
				}
				sInfo.put("devid", id);
			}
			return sInfo;
		}
	}

	public static String getDeviceName(Context context) {
		if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())) {
			return Build.MODEL;
		}
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
