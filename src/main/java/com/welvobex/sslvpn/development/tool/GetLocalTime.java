/*
 * Returns the current time in the device's default zone as yyyy-MM-dd HH:mm:ss text.
 */
package com.welvobex.sslvpn.development.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetLocalTime {

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
