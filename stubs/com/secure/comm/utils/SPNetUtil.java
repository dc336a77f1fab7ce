// Stand-in for the vendor SDK class com.secure.comm.utils.SPNetUtil, written from the app's calls.
package com.secure.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;

public class SPNetUtil {

	/** MAC of the Wi-Fi interface (wlan0), else the one WifiManager reports; "" when unknown. context may be null. */
	public static String getWifiMac(Context context) {
		try {
			NetworkInterface nif = NetworkInterface.getByName("wlan0");
			byte[] mac = nif != null ? nif.getHardwareAddress() : null;
			if (mac != null && mac.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			}
			if (context != null) {
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
				if (info != null && info.getMacAddress() != null) {
					return info.getMacAddress();
				}
			}
		} catch (Exception e) {
			SPLogUtil.write(android.util.Log.WARN, "SPNetUtil", "getWifiMac: " + e, null);
		}
		return "";
	}

	/** True when a Wi-Fi network is connected. */
	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
