/*
 * Copies files and directory trees on local storage and downloads a file over HTTPS into a target
 * path. downFileFromServer opens the connection and hands the response stream to the InputStream
 * copyFile. That method stops early when UpdateManager.isCancelDownloadBG is set and reports the
 * outcome as an int code. The File overload and copyDirectiory throw IOException instead.
 */
package com.welvobex.sslvpn.development.tool;

import android.util.Log;

import com.welvobex.sslvpn.development.services.UpdateManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CopyDirectory {

	static final String TAG = "CopyDirectoryLog";

	public CopyDirectory() {
	}

	public static void copyFile(File sourceFile, File targetFile)
			throws IOException {
		// An existing target is deleted first, so the copy replaces it.
		if (targetFile.exists()) {
			targetFile.delete();
		}

		FileInputStream fi = new FileInputStream(sourceFile);
		BufferedInputStream inBuff = new BufferedInputStream(fi);

		// 新建文件输出流并对它进行缓冲
		FileOutputStream fo = new FileOutputStream(targetFile);
		BufferedOutputStream outBuff = new BufferedOutputStream(fo);

		// 缓冲数组
		byte[] b = new byte[1024 * 5];
		int len;
		while ((len = inBuff.read(b)) != -1) {
			outBuff.write(b, 0, len);
		}
		// 刷新此缓冲的输出流
		outBuff.flush();

		// 关闭流
		inBuff.close();
		outBuff.close();
		fo.close();
		fi.close();
	}

	/**
	 * Returns -2 for any status other than 200, otherwise copyFile's code: 0 done, 1 cancelled, -1
	 * failed. The URL must be https because the connection is cast to HttpsURLConnection;
	 * connection errors propagate as exceptions.
	 */
	public static int downFileFromServer(String downloadUrlPath,
			String targetPath) throws Exception {
		File targetFile = new File(targetPath);
		URL url = new URL(downloadUrlPath);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		if (conn.getResponseCode() != 200) {
			return -2;
		} else {
			return copyFile(conn.getInputStream(), targetFile);
		}
	}

	public static int copyFile(InputStream sourceInput, File targetFile) {

		int res = 0;

		Log.d(TAG, "file name = " + targetFile.getName());

		boolean cancelCopyFile = false;
		if (targetFile.exists()) {
			targetFile.delete();
		}
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(targetFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		BufferedOutputStream outBuff = new BufferedOutputStream(fo);
		byte[] b = new byte[1024 * 5];
		int len;

		try {
			while ((len = sourceInput.read(b)) != -1) {
				// Checked after each read, so on cancel the chunk just read is not written and the
				// target keeps only earlier chunks.
				if (UpdateManager.isCancelDownloadBG) {
					Log.d(TAG, "Break copyFile function loop!");
					cancelCopyFile = true;
					break;
				}
				outBuff.write(b, 0, len);
			}
			// 刷新此缓冲的输出流
			outBuff.flush();

			// 关闭流
			outBuff.close();
			fo.close();
			sourceInput.close();
			// Example: a cancel seen on the fourth read leaves at most 15 KB (three writes of up
			// to 5 KB) and returns 1.
			res = (cancelCopyFile ? 1 : 0);

		} catch (IOException e) {
			e.printStackTrace();
			res = -1;
		}
		Log.d(TAG, "exit copyFile function! res = " + res);
		return res;
	}

	public static void copyDirectiory(String sourceDir, String targetDir)
			throws IOException {
		// 新建目标目录
		(new File(targetDir)).mkdirs();
		// 获取源文件夹当前下的文件或目录
		File[] file = (new File(sourceDir)).listFiles();
		// Files are copied into targetDir, and subdirectories recurse with their names joined by a
		// slash, so the whole tree is mirrored depth-first.
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				// 源文件

				File sourceFile = file[i];
				// 目标文件
				File targetFile = new File(new File(targetDir).getAbsolutePath()
						+ File.separator + file[i].getName());
				copyFile(sourceFile, targetFile);
			}
			if (file[i].isDirectory()) {
				// 准备复制的源文件夹
				String dir1 = sourceDir + "/" + file[i].getName();
				// 准备复制的目标文件夹
				String dir2 = targetDir + "/" + file[i].getName();
				copyDirectiory(dir1, dir2);
			}
		}
	}
}
