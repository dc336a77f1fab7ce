package com.welvobex.sslvpn.development.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for the add_time column. The SQL orders them as text, so the format sorts by time.
 */
public class TimeFormat {

	public static String GetDateTime() {
		return GetDateTime(0);
	}

	/**
	 * The time shifted by the given seconds, so a row written now sorts after the rows written in
	 * the next few seconds (the current gateway is saved before its alias rows).
	 */
	public static String GetDateTime(int seconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sdf.format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}
}
