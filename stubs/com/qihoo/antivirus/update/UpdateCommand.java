/*
 * Stand-in for the 360 antivirus SDK's virus-database updater. It downloads the signature list from
 * the gateway the user is logged in to, https://<gateway>:<port>/download/mobile/virus/signatures.txt
 * (format: see DeepScanService; an optional "#version <text>" line names the version), stores it
 * as files/avedb.zip (the data file the app opens with SampleDetector.OpenDatabase) and reports
 * through the com.qihoo.antivirus.update.action.*_E broadcasts, sent with the permission in params.
 */
package com.qihoo.antivirus.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UpdateCommand {
	public static final String PATH = "/download/mobile/virus/signatures.txt";
	private static final String ACTION = "com.qihoo.antivirus.update.action.";

	/** Returns 0 when the update started (no gateway session: -1). */
	public static int startUpdate(Context context, int mode, String version, final HashMap<String, String> params) {
		final UserData user = PublicData.userData;
		if (user == null || TextUtils.isEmpty(user.getIp())) {
			return -1;
		}
		final Context ctx = context.getApplicationContext();
		final String url = "https://" + user.getIp() + ":" + user.getPort() + PATH;
		new Thread("qvs-update") {
			@Override
			public void run() {
				update(ctx, url, params.get("permission"));
			}
		}.start();
		return 0;
	}

	private static void update(Context ctx, String url, String permission) {
		File zip = ctx.getFileStreamPath("avedb.zip");
		send(ctx, new Intent(ACTION + "DATA_FILE_DOWNLOAD_INI_E").putExtra("data_file_count", 1), permission);
		send(ctx, new Intent(ACTION + "DATA_FILE_DOWNLOAD_BEGIN_E").putExtra("data_file_path", zip.getPath()), permission);
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			trustGateway(conn);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				data.write(buf, 0, n);
			}
			in.close();

			File tmp = ctx.getFileStreamPath("avedb.zip.tmp");
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
			out.putNextEntry(new ZipEntry("signatures.txt"));
			data.writeTo(out);
			out.closeEntry();
			out.close();
			if (!tmp.renameTo(zip)) {
				throw new IOException("cannot write " + zip);
			}
			String version = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date());
			for (String line : data.toString("UTF-8").split("\n")) {
				if (line.startsWith("#version ")) {
					version = line.substring(9).trim();
				}
			}
			send(ctx, new Intent(ACTION + "DATA_FILE_DOWNLOAD_END_E"), permission);
			send(ctx, new Intent(ACTION + "UPDATED_FILE_NOTIFY_E"), permission);
			send(ctx, new Intent(ACTION + "UPDATE_CHECK_OVER_E").putExtra("data_file_version", version), permission);
			send(ctx, new Intent(ACTION + "UPDATE_OVER_E"), permission);
		} catch (Exception e) {
			send(ctx, new Intent(ACTION + "ERROR_E").putExtra("error_code", String.valueOf(e.getMessage())), permission);
		}
	}

	private static void send(Context ctx, Intent intent, String permission) {
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent, permission);
	}

	/** The stand-in gateway has a self-signed certificate made on its first start. */
	private static void trustGateway(HttpsURLConnection conn) throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, new SecureRandom());
		conn.setSSLSocketFactory(sc.getSocketFactory());
		conn.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
}
