// Stand-in for the vendor SDK class com.secure.comm.utils.SPFileUtil, written from the app's calls:
// external storage root, whole-file read and append.
package com.secure.comm.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SPFileUtil {

	/** External storage root without a trailing slash. */
	public static String getSdCardPath() {
		File dir = Environment.getExternalStorageDirectory();
		String path = dir != null ? dir.getAbsolutePath() : "/sdcard";
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** Whole file contents; an empty array when the file cannot be read. */
	public static byte[] readFile(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("SPFileUtil", "readFile " + path + ": " + e);
		}
		return out.toByteArray();
	}

	/** Appends data to the file, creating it and its directory when needed. */
	public static void appendFile(String path, byte[] data) {
		try {
			File file = new File(path);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				if (data != null) {
					out.write(data);
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.w("SPFileUtil", "appendFile " + path + ": " + e);
		}
	}
}
