// Stand-in for the vendor SDK class com.secure.comm.utils.SPStringUtil, written from the app's calls.
package com.secure.comm.utils;

import com.secure.comm.app.SPApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SPStringUtil {

	/** Epoch millis as "yyyy-MM-dd", with " HH:mm:ss" when withTime. */
	public static String formatMills(long millis, boolean withTime) {
		String pattern = withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		return new SimpleDateFormat(pattern, SPApplication.getLocale()).format(new Date(millis));
	}

	/** null as "". */
	public static String opt(String s) {
		return s != null ? s : "";
	}

	/** Decimal value of s, 0 when s is not a number. */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
