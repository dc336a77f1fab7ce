/*
 * Lists the files directly inside one directory, without descending into subfolders, whose names
 * end with either of two extensions, and describes each one as a map of name, path, size and
 * formatted modification time. Nothing is searched unless primary external storage is mounted;
 * then, or when the directory is empty or cannot be listed, the list comes back empty.
 */
package com.welvobex.sslvpn.development.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用来返回对sdcard管理的方法结果
 */
public class SdcardManagement {
	static final String TAG = "SdcardManagementLog";

	/**
	 * 按两种扩展名搜索目录下的文件
	 * 
	 * @param extentionName
	 * @param extentionName2
	 * @return 匹配文件的名称、路径、大小和修改时间
	 */
	@SuppressLint("DefaultLocale")
	public ArrayList<HashMap<String, Object>> searchFile(Context context,
			String extentionName, String extentionName2, File fileObj) {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.d(TAG, "searchFile Log: mount Sdcard.");

			File[] listFiles = fileObj.listFiles();

			if (listFiles != null && listFiles.length > 0) {

				Log.d(TAG, "searchFile Log: Sdcard not null");

				// Walks the array from the end, so results come in the reverse of listFiles order,
				// which itself has no guaranteed sort.
				for (int i = listFiles.length; i > 0; i--) {

					File tempFile = listFiles[i - 1];

					if (tempFile.isFile()) {

						// 按照自己定义的进行匹配格式
						try {
							// Each extension matches as given, all lowercase or all uppercase, so
							// a mixed-case name such as .Pdf is found only when passed exactly
							// that way.
							if (tempFile.getName().endsWith(extentionName)
									|| tempFile.getName().endsWith(
											extentionName.toLowerCase())
									|| tempFile.getName().endsWith(
											extentionName.toUpperCase())
									|| tempFile.getName().endsWith(
											extentionName2)
									|| tempFile.getName().endsWith(
											extentionName2.toLowerCase())
									|| tempFile.getName().endsWith(
											extentionName2.toUpperCase())) {

								// Keys are fileName, filePath, fileSize (a Long count of bytes)
								// and fileTime, a numeric date with year and time in the device's
								// locale format.
								HashMap<String, Object> map = new HashMap<String, Object>();

								// file name
								map.put("fileName", tempFile.getName());

								// file path
								map.put("filePath", tempFile.getPath());

								// file size
								map.put("fileSize", tempFile.length());

								// file date
								String date = DateUtils
										.formatDateTime(context,
												tempFile.lastModified(),
												DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_NUMERIC_DATE
														| DateUtils.FORMAT_SHOW_YEAR);

								Log.d(TAG, "date=" + date);

								map.put("fileTime", date);

								list.add(map);

							}

						} catch (Exception e) {
							// A failure on one file is logged and the loop moves on to the next.
							Log.e(TAG, "searchFile Error:" + e.toString());
							e.printStackTrace();
						}

					}

				}

			} else {
				Log.e(TAG, "searchFile Log: Sdcard is null");
			}

		} else {
			Log.e(TAG, "searchFile Error: unmount Sdcard.");
		}

		return list;
	}
}
