// Stand-in for the vendor SDK's native bridge SPLibBridge, done in Java: it keeps the gateway
// address, the TLS client certificate and the session handed over after login, encrypts strings
// (AES, key from the password) and runs the few commands the app asks for.
package com.secure.sportal.jni;

import android.util.Base64;

import com.secure.sportal.entry.IPHost;
import com.secure.sportal.entry.SPLoadItem;
import com.secure.sportal.entry.SPMsgRspEmpty;
import com.secure.sportal.entry.SPServiceInfo;
import com.secure.sportal.entry.SPUserPolicy;
import com.secure.sportal.gateway.GatewayBroker;
import com.secure.sportal.gateway.GatewayLink;
import com.secure.sportal.gateway.msg.GatewayReq;
import com.secure.sportal.gateway.msg.GatewayRsp;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.json.JSONObject;

public class SPLibBridge {
	private static final int TAG_IP_INFO = 0x02000234;
	private static String vpnHost;
	private static int vpnPort;
	private static String smxCipher = "";
	private static KeyManager[] keyManagers;
	private static final Properties session = new Properties();

	public static synchronized void setVpnAddress(String host, int port, String sni, boolean fixedIp) {
		vpnHost = host;
		vpnPort = port;
	}

	public static synchronized void setSSLSMX(String cipher, String container, String app, String pin) {
		smxCipher = cipher == null ? "" : cipher;
	}

	public static synchronized String getSSLSMX() {
		return smxCipher;
	}

	/** Loads a Base64 PKCS12 client certificate for later GatewayLink sockets: 0 ok, -1 wrong password or file. */
	public static synchronized int setSSLCertificate(String base64Pkcs12, String password, int smxVersion) {
		try {
			if (smxVersion != 0)
				return -1;
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(Base64.decode(base64Pkcs12, Base64.DEFAULT)), password.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, password.toCharArray());
			keyManagers = factory.getKeyManagers();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			keyManagers = null;
			return -1;
		}
	}

	public static synchronized KeyManager[] getKeyManagers() {
		return keyManagers;
	}

	/** AES-128/CBC with a key from SHA-256 of password and salt; the text is Base64 of IV and cipher text. "" if it can't be read back. */
	public static String encryptString(boolean encrypt, String input, String password, String salt) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest((password + salt).getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec spec = new SecretKeySpec(key, 0, 16, "AES");
			if (encrypt) {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
				byte[] body = cipher.doFinal(input.getBytes("UTF-8"));
				byte[] out = new byte[16 + body.length];
				System.arraycopy(iv, 0, out, 0, 16);
				System.arraycopy(body, 0, out, 16, body.length);
				return Base64.encodeToString(out, Base64.NO_WRAP);
			}
			byte[] in = Base64.decode(input, Base64.NO_WRAP);
			cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** Hands the logged-in session over (the props carry username, ticket, ...). */
	public static synchronized void setUserData(int userId, Properties props, List<SPServiceInfo> services,
			List<IPHost> hosts, SPUserPolicy policy, List<SPLoadItem> loads, Object extra) {
		session.clear();
		session.putAll(props);
	}

	/** Erases what the secure space holds: the session and the client certificate. */
	public static synchronized void eraseVSpace() {
		session.clear();
		keyManagers = null;
	}

	/** "session_set_userdata": the JSON object's keys replace the session properties ("{}" clears the session). */
	public static void exeCmd(String cmd, String args, Object callback) {
		if (!"session_set_userdata".equals(cmd))
			return;
		try {
			JSONObject json = new JSONObject(args);
			synchronized (SPLibBridge.class) {
				if (json.length() == 0)
					eraseVSpace();
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					session.setProperty(key, json.optString(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "tools_probe_ipinfo": the address this client has as seen by the gateway. */
	public static SPMsgRspEmpty exeCmdEx(String cmd, JSONObject args) {
		SPMsgRspEmpty rsp = new SPMsgRspEmpty();
		String host;
		int port;
		synchronized (SPLibBridge.class) {
			host = vpnHost;
			port = vpnPort;
		}
		try {
			GatewayRsp reply = null;
			if ("tools_probe_ipinfo".equals(cmd) && host != null)
				reply = GatewayLink.exchange(host, port, TAG_IP_INFO, new JSONObject());
			rsp.errcode = reply == null ? -1 : reply.errcode;
			if (reply != null)
				rsp.json = reply.json;
			rsp.json.put("_errcode", String.valueOf(rsp.errcode));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rsp;
	}

	/** Asks the gateway whether the session's ticket is still logged in: 0 yes, else its code. */
	public static int getWhoami() {
		GatewayReq req = new GatewayReq("sac_heartbeat");
		String host;
		int port;
		synchronized (SPLibBridge.class) {
			req.ticket_str = session.getProperty("ticket", "");
			host = vpnHost;
			port = vpnPort;
		}
		if (host == null)
			return -1;
		return GatewayBroker.request(req, host, port, host).errcode;
	}
}
