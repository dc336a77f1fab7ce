// Stand-in for the vendor SDK class com.secure.comm.utils.SPWebViewUtil, written from the app's calls:
// runs JavaScript (given, or from an asset) in a WebView.
package com.secure.comm.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SPWebViewUtil {

	public static void injectJScriptAsset(Context context, WebView view, String assetName) {
		try {
			InputStream in = context.getAssets().open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			injectJScriptCode(view, new String(out.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			Log.w("SPWebViewUtil", "injectJScriptAsset " + assetName + ": " + e);
		}
	}

	public static void injectJScriptCode(WebView view, String code) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.evaluateJavascript(code, null);
		} else {
			view.loadUrl("javascript:" + code);
		}
	}

	public static void stopLoading(WebView view) {
		if (view != null) {
			view.stopLoading();
		}
	}
}
