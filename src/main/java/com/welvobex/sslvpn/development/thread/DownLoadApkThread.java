/*
 * Downloads an update package over HTTPS from the gateway into an updateApkFile folder on external
 * storage, streaming it in 1 KB chunks. Progress, completion and errors go to a Handler as empty
 * messages, while the percent itself is written to UpdateManager.progress for the receiver to
 * read. The loop is steered from outside: UpdateManager.isPauseDownload idles it without reading,
 * and UpdateManager.isInterceptDownload ends it.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welvobex.sslvpn.development.model.VersionInfo;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.tool.MessageFlag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownLoadApkThread extends Thread{
	/**
	 * handler, ip and versionInfo are static, so each new instance overwrites the values that any
	 * earlier instance uses in run().
	 */
	private static Handler handler;
	private static String ip;
	private String port;
	private static VersionInfo versionInfo;

	
	public DownLoadApkThread(String ip, String port, Handler handler, VersionInfo versionInfo){
		DownLoadApkThread.ip = ip;
		DownLoadApkThread.handler = handler;
		DownLoadApkThread.versionInfo = versionInfo;
		this.port = port;
	}
	
	public void run() {			
		HttpsURLConnection conn;
		File outputFile;
		FileOutputStream fos;

		InputStream is;
		Looper.prepare();
		String tmpFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/updateApkFile/";
		String apkFilePath = tmpFilePath + versionInfo.getApkName();
		try {
			File file = new File(tmpFilePath);
			if (!file.exists()) {
				Log.i("info", "" + file.mkdirs());
			}
			String downloadUrl = "https://" + ip + ":" + port + "/download/mobile/software/"
					+ versionInfo.getApkName();				
			URL url = new URL(downloadUrl);								
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.connect();

			if (conn.getResponseCode() == 200) {
				int fileLength = conn.getContentLength();
				is = conn.getInputStream();
				outputFile = new File(apkFilePath);
				if (outputFile.exists()) {
					outputFile.delete();
				}
				fos = new FileOutputStream(outputFile);		
				boolean statusTemp = true;
				boolean markPause = false;
				byte[] buf = new byte[1024];
				int ch = -1;
				int count = 0;
				Log.d("sslvpnlog", "user begin download apk thread!");
				// keeps looping while paused, reads only when not paused
				do {
					// While paused, the loop spins without reading or sleeping. statusTemp is
					// never reset, so the pause log appears only on the first pause, while
					// markPause makes the resume log appear once after each pause.
					if(UpdateManager.isPauseDownload){
						if(statusTemp){
							Log.d("sslvpnlog", "user pause download app!");
							statusTemp = false;
							markPause = true;
						}
					}else{
						if(markPause){
							Log.d("sslvpnlog", "user resume download app!");
							markPause = false;
						}
						ch = is.read(buf);
						count += ch;
						// Percent done comes from the bytes read so far. For example, 512000 of
						// 1024000 bytes gives 0.5f * 100 = 50. The float division keeps the
						// fraction before the cast to int.
						UpdateManager.progress = (int) (((float) count / fileLength) * 100);
						// progress update
						handler.sendEmptyMessage(MessageFlag.UPDATE_SOFT_ING);
						// read returns -1 at end of stream. That case is reported as finished and
						// breaks before the write, so a negative length is never written.
						if (ch <= 0) {
							// download finished
							handler.sendEmptyMessage(MessageFlag.UPDATE_SOFT_FINISH);
							Log.d("sslvpnlog", "send message UPDATE_SOFT_FINISH!");
							break;
						}
						fos.write(buf, 0, ch);
					}	
				} while(!UpdateManager.isInterceptDownload);
				
				Log.d("sslvpnlog", "exit DownLoadApkThread while loop!");
				fos.close();
			} else {
				// server did not answer with 200
				handler.sendEmptyMessage(MessageFlag.UPDATE_SOFT_HTTP_ERR);	
			}
			Log.d("downloadApk", "download apk url is " + downloadUrl);

		} catch (IOException e) {
			// I/O failure during download
			handler.sendEmptyMessage(MessageFlag.UPDATE_SOFT_EXCEPTION);
			e.printStackTrace();
		}
		Log.d("sslvpnlog", "exit DownLoadApkThread!");
	}		
}
