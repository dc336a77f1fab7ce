/*
 * Reads the screen layout size class from the configuration and turns it into a one-letter code.
 */
package com.welvobex.sslvpn.development.tool;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

public class GetScreenSize {

	public GetScreenSize() {
	}

	public String getScreenSize(Context context) {
		String size = null;
		// Masking keeps only the size bits: small gives l, normal m, large h, xlarge x, and
		// anything else falls to h.
		switch (context.getResources().getConfiguration().screenLayout
                 & Configuration.SCREENLAYOUT_SIZE_MASK) {
             case Configuration.SCREENLAYOUT_SIZE_SMALL:
                 size = "l";
                 break;
             case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                 size = "m";
                 break;
             case Configuration.SCREENLAYOUT_SIZE_LARGE:
                 size = "h";
                 break;
             case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            	 size = "x";
                 break;
             default:
                 size = "h";
                 break;
		}
		if(size.equals("x")) {
			Log.i("sslvpnlog", "screen size is xhdpi,but vpn have not this picture! so download hdpi!");
		
			size = "h";
		}
		Log.i("sslvpnlog", "no matter screen size is what(now is " + size + "),set screen size H!");
		// Overwrites the mapped value, so any configuration, small included, returns "h"; the
		// mapping above only affects the log lines.
		size = "h";
		
		return size;
	}
}
