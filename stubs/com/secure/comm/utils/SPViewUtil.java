// Stand-in for the vendor SDK class com.secure.comm.utils.SPViewUtil, written from the app's calls.
package com.secure.comm.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class SPViewUtil {

	/** Screen width and height in pixels. */
	public static Point screenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}
}
