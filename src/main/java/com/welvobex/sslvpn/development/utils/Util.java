/*
 * Groups stateless static helpers for package checks, hashing, time stamps, MIME types and URL
 * decoding. Several of them turn a failure into a default value rather than an exception.
 */
package com.welvobex.sslvpn.development.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
	/** Package of the older client that conflicts with this one. */
	private static final String OLD_APP_PACKAGE = "com.welvobex.sslvpn";

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		// Null or empty names return false without asking the package manager.
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isOldAppInstalled(Context context) {
		// False when this app is itself that package, so it never counts itself as the older
		// client.
		return !OLD_APP_PACKAGE.equals(getPackageName(context)) && isAppInstalled(context, OLD_APP_PACKAGE);
	}

	/** SHA-1 of the text as hex, for logs that must not show a password. */
	public static String encryptoSHA1(String text) {
		if (text == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, e.g. -1 into 255, printed as ff; a
				// SHA-1 digest gives 40 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	public static String getMimeType(String url) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		String type = null;
		if (ext != null && ext.length() > 0) {
			ext = ext.toLowerCase(Locale.US);
			type = "apk".equals(ext) ? "application/vnd.android.package-archive"
					: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type != null ? type : "*/*";
	}

	/** URL-decodes the text as UTF-8; on failure the text is returned as it is. */
	public static String getUTF8String(String text) {
		try {
			// A + decodes to a space and %xx sequences decode as UTF-8 bytes; null or a malformed
			// % sequence throws and takes the fallback.
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}
