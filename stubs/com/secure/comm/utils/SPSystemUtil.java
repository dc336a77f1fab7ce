// Stand-in for the vendor SDK class com.secure.comm.utils.SPSystemUtil, written from the app's calls.
package com.secure.comm.utils;

import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SPSystemUtil {

	/**
	 * Packaging time of an APK in epoch millis: the newest entry time inside the archive (it stays
	 * the same when the file is copied or installed); the file time if it is no zip; 0 without a file.
	 */
	public static long getAppPackTimeOfApkFile(String apkPath) {
		if (apkPath == null || !new File(apkPath).isFile()) {
			return 0;
		}
		long newest = 0;
		try {
			ZipFile zip = new ZipFile(apkPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					newest = Math.max(newest, entries.nextElement().getTime());
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			Log.w("SPSystemUtil", "getAppPackTimeOfApkFile " + apkPath + ": " + e);
		}
		return newest > 0 ? newest : new File(apkPath).lastModified();
	}
}
