// Stand-in for the vendor SDK class GatewayLink: opens the SAC link to the gateway (TCP, the
// single byte 0xFE, then a TLS client handshake) and runs one SAC JSON exchange for the other
// gateway stand-ins.
package com.secure.sportal.gateway;

import android.text.TextUtils;

import com.secure.sportal.gateway.msg.GatewayRsp;
import com.secure.sportal.jni.SPLibBridge;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class GatewayLink {
	private static final int TIMEOUT = 30000;

	/** The gateway's certificate is self-signed, so the client takes whatever it presents. */
	private static final TrustManager[] TRUST_GATEWAY = new TrustManager[] { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	public static Socket createSocket(String host, int port) throws IOException {
		return open(host, port, null);
	}

	/** Same link, presenting the client certificate loaded by SPLibBridge.setSSLCertificate. */
	public static Socket createSocket(String host, int port, String sni, boolean useCert) throws IOException {
		KeyManager[] keys = useCert ? SPLibBridge.getKeyManagers() : null;
		if (useCert && keys == null)
			throw new SSLException("no client certificate loaded");
		return open(host, port, keys);
	}

	/** Hardware (TF card) certificate link: this stand-in has no card reader. */
	public static Socket createSocket(String host, int port, String sni, boolean useCert, int smxVersion, Object card)
			throws IOException {
		throw new IOException("no hardware certificate card present");
	}

	/** 0 = plain TLS; any SM algorithm name gives 1. */
	public static int getSSLSMXVersion(String algctrl) {
		return TextUtils.isEmpty(algctrl) ? 0 : 1;
	}

	private static Socket open(String host, int port, KeyManager[] keys) throws IOException {
		if (SPLibBridge.getSSLSMX().length() > 0)
			throw new SSLException("SM cipher " + SPLibBridge.getSSLSMX() + " is not available");
		Socket plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), TIMEOUT);
			plain.setSoTimeout(TIMEOUT);
			OutputStream os = plain.getOutputStream();
			os.write(0xFE);
			os.flush();
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys, TRUST_GATEWAY, null);
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
			ssl.startHandshake();
			return ssl;
		} catch (GeneralSecurityException e) {
			plain.close();
			throw new SSLException(e);
		} catch (IOException e) {
			plain.close();
			throw e;
		}
	}

	/**
	 * One SAC request (tag, length, JSON length, JSON padded to 4) and its reply (tag, length,
	 * result, then JSON when the length leaves room for it). Null when the gateway can't be reached.
	 */
	public static GatewayRsp exchange(String host, int port, int tag, JSONObject request) {
		Socket socket = null;
		try {
			socket = createSocket(host, port);
			byte[] json = request.toString().getBytes("UTF-8");
			int body = 4 + (json.length + 3) / 4 * 4;
			ByteBuffer frame = ByteBuffer.allocate(8 + body);
			frame.putInt(tag).putInt(body).putInt(json.length).put(json);
			socket.getOutputStream().write(frame.array());
			socket.getOutputStream().flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readInt();
			int len = in.readInt();
			GatewayRsp rsp = new GatewayRsp();
			rsp.errcode = in.readInt();
			if (len >= 8) {
				byte[] text = new byte[in.readInt()];
				in.readFully(text);
				rsp.json = new JSONObject(new String(text, "UTF-8"));
			}
			return rsp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}
	}
}
