// Stand-in for the vendor SDK class com.secure.comm.net.SPHttpClient, written from the app's calls.
// HTTP(S) through HttpURLConnection; HTTPS trusts every certificate and host name because the
// gateway presents a self-signed certificate. getProxyUrl serves a URL through a small local
// HTTP relay on 127.0.0.1 so that image loaders that check certificates can read it.
package com.secure.comm.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SPHttpClient {
	private static final String TAG = "SPHttpClient";
	private static ServerSocket sProxy;

	/** Opens a connection to url; HTTPS accepts the gateway's self-signed certificate. */
	public static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (conn instanceof HttpsURLConnection) {
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			};
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { trustAll }, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) { return true; }
			});
		}
		return conn;
	}

	/** GET of url; the body as UTF-8 text, "" on any failure. */
	public static String getPage(String url) {
		try {
			HttpURLConnection conn = open(url);
			try {
				if (conn.getResponseCode() != 200) {
					Log.w(TAG, "getPage " + url + ": HTTP " + conn.getResponseCode());
					return "";
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				in.close();
				return out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.w(TAG, "getPage " + url + ": " + e);
			return "";
		}
	}

	/**
	 * Opens a GET of url positioned at rangeStart (Range request; if the server ignores it the
	 * skipped bytes are read off). contentLength is the whole file's size, expectedSize when the
	 * server does not tell it. Returns null when the connection fails.
	 */
	public static SPHttpResponse download(String url, int flags, long rangeStart, long expectedSize) {
		try {
			HttpURLConnection conn = open(url);
			if (rangeStart > 0) {
				conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
			}
			int code = conn.getResponseCode();
			if (code != 200 && code != 206) {
				Log.w(TAG, "download " + url + ": HTTP " + code);
				conn.disconnect();
				return null;
			}
			SPHttpResponse rsp = new SPHttpResponse();
			rsp.conn = conn;
			String range = conn.getHeaderField("Content-Range");
			String length = conn.getHeaderField("Content-Length");
			if (code == 206 && range != null && range.lastIndexOf('/') > 0) {
				rsp.contentLength = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
			} else if (length != null) {
				rsp.contentLength = Long.parseLong(length.trim());
			} else {
				rsp.contentLength = expectedSize;
			}
			if (code == 200 && rangeStart > 0) {
				InputStream in = conn.getInputStream();
				for (long left = rangeStart; left > 0; ) {
					long n = in.skip(left);
					if (n <= 0) {
						break;
					}
					left -= n;
				}
			}
			String disposition = conn.getHeaderField("Content-Disposition");
			int pos = disposition != null ? disposition.indexOf("filename=") : -1;
			if (pos >= 0) {
				rsp.filename = disposition.substring(pos + 9).replace("\"", "").split(";")[0].trim();
			}
			return rsp;
		} catch (Exception e) {
			Log.w(TAG, "download " + url + ": " + e);
			return null;
		}
	}

	/** http://127.0.0.1:<relay port>/?u=<url>: the local relay fetches url and passes the reply on. */
	public static synchronized String getProxyUrl(String url) {
		try {
			if (sProxy == null) {
				sProxy = new ServerSocket(0, 16, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
				new Thread("SPHttpProxy") {
					@Override
					public void run() {
						acceptLoop();
					}
				}.start();
			}
			return "http://127.0.0.1:" + sProxy.getLocalPort() + "/?u=" + URLEncoder.encode(url, "UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "getProxyUrl: " + e);
			return url;
		}
	}

	private static void acceptLoop() {
		while (true) {
			final Socket s;
			try {
				s = sProxy.accept();
			} catch (IOException e) {
				return;
			}
			new Thread("SPHttpProxyConn") {
				@Override
				public void run() {
					relay(s);
				}
			}.start();
		}
	}

	/** Reads "GET /?u=<url> HTTP/1.x", fetches url and writes status, type and body back. */
	private static void relay(Socket s) {
		try {
			InputStream in = s.getInputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				line.append((char) c);
			}
			String path = line.toString().split(" ")[1];
			String target = URLDecoder.decode(path.substring(path.indexOf("u=") + 2), "UTF-8");
			HttpURLConnection conn = open(target);
			int code = conn.getResponseCode();
			InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			OutputStream out = s.getOutputStream();
			String type = conn.getContentType() != null ? conn.getContentType() : "application/octet-stream";
			out.write(("HTTP/1.0 " + code + " " + conn.getResponseMessage() + "\r\nContent-Type: " + type
					+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			if (body != null) {
				copy(body, out);
				body.close();
			}
			out.flush();
			conn.disconnect();
		} catch (Exception e) {
			Log.w(TAG, "proxy: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
