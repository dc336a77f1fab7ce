// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONObject;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.secure.comm.entry.SPMessageCallbackEx;
import com.secure.comm.entry.SPX509Info;
import com.secure.sportal.sdk.app.SPLoginActivity;

/**
 * SDK tools. The TF/SD crypto card is stood in for by a PKCS#12 file "tfcard.p12" at the root of
 * the external storage, protected by the card PIN; the key entry is the one named by the
 * container, else the first key entry.
 */
public class SPVPNTool {
	private static final String TAG = "SPVPNTool";
	private static final int PROBE_TIMEOUT_MS = 5000;

	/** The stand-in writes its logs unbuffered, so there is nothing left to flush. */
	public void setLogFlush() {
		Log.d(TAG, "log flush");
	}

	public static SPX509Info getTFCertInfo(String pin, String app, String container) {
		SPX509Info info = new SPX509Info();
		try {
			X509Certificate cert = (X509Certificate) openCard(pin, container).getCertificate();
			info.subject = cert.getSubjectX500Principal().getName();
			info.issuer = cert.getIssuerX500Principal().getName();
			info.notBefore = cert.getNotBefore().getTime();
			info.notAfter = cert.getNotAfter().getTime();
		} catch (Exception e) {
			Log.e(TAG, "read TF card failed", e);
			info.subject = "TF card: " + e.getMessage();
			info.issuer = "";
		}
		return info;
	}

	/** Signs "UserName|seconds" with the card key; adds key_cert, key_sign_data, key_sign, key_sign_alg. */
	public static boolean getTFKeyCertSign(String pin, String app, String container, Object reserved, JSONObject json) {
		try {
			KeyStore.PrivateKeyEntry entry = openCard(pin, container);
			PrivateKey key = entry.getPrivateKey();
			String alg = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
			String data = json.optString("UserName") + "|" + (System.currentTimeMillis() / 1000);
			Signature signer = Signature.getInstance(alg);
			signer.initSign(key);
			signer.update(data.getBytes("UTF-8"));
			json.put("key_cert", Base64.encodeToString(entry.getCertificate().getEncoded(), Base64.NO_WRAP));
			json.put("key_sign_data", data);
			json.put("key_sign", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
			json.put("key_sign_alg", alg);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "TF card signature failed", e);
			return false;
		}
	}

	/** The PIN the card last opened with: the card stays unlocked for the session, for callers that give no PIN. */
	private static String unlockedPin;

	private static KeyStore.PrivateKeyEntry openCard(String pin, String container) throws Exception {
		if ((pin == null || pin.isEmpty()) && unlockedPin != null) pin = unlockedPin;
		char[] password = (pin == null ? "" : pin).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "tfcard.p12"));
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		String alias = null;
		if (container != null && ks.isKeyEntry(container)) {
			alias = container;
		}
		for (Enumeration<String> e = ks.aliases(); alias == null && e.hasMoreElements();) {
			String a = e.nextElement();
			if (ks.isKeyEntry(a)) alias = a;
		}
		if (alias == null) throw new Exception("no key on the card");
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
		unlockedPin = pin;
		return entry;
	}

	/**
	 * Probes each URL on its own thread: "ssl://host:port" by a TCP connection, http(s) URLs by a
	 * GET. Reports the time taken, or the SDK's "fail" text, on the main thread.
	 */
	public static void probeConnectivity(List<String> urls, final SPMessageCallbackEx callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		for (final String url : urls) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					String result;
					try {
						probe(url);
						result = (System.currentTimeMillis() - start) + " ms";
					} catch (Exception e) {
						Log.w(TAG, "probe " + url + " failed: " + e);
						result = failText();
					}
					final String text = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onMessageCallback(url, text);
						}
					});
				}
			}, "probe").start();
		}
	}

	private static void probe(String url) throws Exception {
		if (url.startsWith("ssl://")) {
			String hostPort = url.substring(6);
			int colon = hostPort.lastIndexOf(':');
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(hostPort.substring(0, colon),
						Integer.parseInt(hostPort.substring(colon + 1))), PROBE_TIMEOUT_MS);
			} finally {
				socket.close();
			}
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(PROBE_TIMEOUT_MS);
		conn.setReadTimeout(PROBE_TIMEOUT_MS);
		conn.setInstanceFollowRedirects(false);
		try {
			conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}

	private static String failText() {
		Context ctx = SPLoginActivity.getAppContext();
		int id = ctx == null ? 0 : ctx.getResources().getIdentifier("fail", "string", ctx.getPackageName());
		return id != 0 ? ctx.getString(id) : "fail";
	}
}
