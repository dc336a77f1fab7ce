// Stand-in for the vendor SDK class com.secure.comm.utils.SPLogUtil, written from the app's calls.
// Keeps the SDK log file (<sdcard>/Android/data/<package>/logs/vpncore.log, rotated to vpncore.log.1)
// that PLog and SPLog append to, and uploads it to the gateway with uploadLogcat.
package com.secure.comm.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.secure.comm.net.SPHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPLogUtil {
	private static final String LOG_NAME = "vpncore.log";
	private static final long LOG_MAX_SIZE = 1024 * 1024;
	private static File sLogFile;

	/** Learns the log directory from the first application context the SDK is given. */
	static synchronized void attach(Context context) {
		if (sLogFile == null && context != null) {
			sLogFile = new File(SPFileUtil.getSdCardPath() + "/Android/data/"
					+ context.getPackageName() + "/logs/" + LOG_NAME);
		}
	}

	/** String.format when arguments are given; a plain message is kept as it is. */
	public static String format(String fmt, Object... args) {
		if (fmt == null || args == null || args.length == 0) {
			return fmt;
		}
		try {
			return String.format(Locale.US, fmt, args);
		} catch (Exception e) {
			return fmt;
		}
	}

	/** Writes one line to logcat and appends it to the log file once its directory is known. */
	public static void write(int priority, String tag, String msg, Throwable tr) {
		msg = String.valueOf(msg);
		if (tr != null) {
			msg = msg + Log.getStackTraceString(tr);
		}
		Log.println(priority, tag, msg);
		synchronized (SPLogUtil.class) {
			if (sLogFile == null) {
				return;
			}
			if (sLogFile.length() > LOG_MAX_SIZE) {
				File backup = new File(sLogFile.getPath() + ".1");
				backup.delete();
				sLogFile.renameTo(backup);
			}
			String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
					+ " " + "??VDIWEA".charAt(priority & 7) + "/" + tag + ": " + msg + "\n";
			SPFileUtil.appendFile(sLogFile.getPath(), line.getBytes());
		}
	}

	/**
	 * Posts vpncore.log.1 and vpncore.log from logDir to https://host:port/upload_log.php?user=..&ticket=..
	 * on a worker thread and tells the user the outcome with a toast.
	 */
	public static void uploadLogcat(Context context, final String logDir, final String host, final int port,
			final String username, final String ticket) {
		final Context appContext = context.getApplicationContext();
		attach(appContext);
		new Thread("SPLogUpload") {
			@Override
			public void run() {
				String result;
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					synchronized (SPLogUtil.class) {
						body.write(SPFileUtil.readFile(logDir + "/" + LOG_NAME + ".1"));
						body.write(SPFileUtil.readFile(logDir + "/" + LOG_NAME));
					}
					String url = "https://" + host + ":" + port + "/upload_log.php?user="
							+ URLEncoder.encode(SPStringUtil.opt(username), "UTF-8")
							+ "&ticket=" + URLEncoder.encode(SPStringUtil.opt(ticket), "UTF-8");
					HttpURLConnection conn = SPHttpClient.open(url);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					conn.setFixedLengthStreamingMode(body.size());
					OutputStream os = conn.getOutputStream();
					body.writeTo(os);
					os.close();
					int code = conn.getResponseCode();
					conn.disconnect();
					result = code == 200 ? "日志上传成功" : "日志上传失败: HTTP " + code;
				} catch (Exception e) {
					result = "日志上传失败: " + e.getMessage();
				}
				write(Log.INFO, "SPLogUtil", "uploadLogcat " + host + ":" + port + " -> " + result, null);
				final String text = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
