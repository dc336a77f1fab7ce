// Stand-in for the SSL VPN gateway the client talks to (not the vendor's product): one port on
// 127.0.0.1. The first byte of a connection picks the service: 0xFE -> TLS, then one SAC message
// and its reply; 0x16 -> HTTPS for the gateway's web paths; end of stream -> reachability probe.
// Its data comes from gateway-data.json beside this file; what runs change is kept in memory.
// Its TLS key pair is made with the JDK's keytool the first time it starts (outside git).
// Run alone (org.json from android-all): java -cp <android-all jar> stubs/gateway/StandInGateway.java [port] [data file]
package gateway;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInGateway {
	// SAC tags the client sends (MsgSacTag), then the ones the SDK stand-ins use.
	static final int GET_PORTAL = 0x02000202, LOGIN = 0x02000203, LOGIN_CHOICE = 0x02000204,
			USER_DATA = 0x02000205, HOST_BIND = 0x02000206, LOGOUT = 0x02000207, DELETE_SERVICE = 0x02000209,
			HEARTBEAT = 0x0200020A, PASSWD_JSON = 0x0200020B, CODE_SEND = 0x0200020C, CODE_CHECK = 0x0200020D,
			SUB_AUTH = 0x0200020E, PASSWD_BIN = 0x0200000E, CERT_APPLY = 0x0013000F, CERT_DOWNLOAD = 0x00130011,
			CERT_STATUS = 0x00130020;
	static final int QR_GET = 0x02000230, QR_CHECK = 0x02000231, QR_AUTHORIZE = 0x02000232, WEB_SSO = 0x02000233,
			IP_INFO = 0x02000234, APP_LIST = 0x02000240, APP_COMMENT = 0x02000241;
	// Result codes.
	static final int PASSWORD_INIT = 0x0200041A, PASSWORD_UPDATE = 0x0200041E, PASSWORD_WILL_OVERDUE = 0x02000429;
	static final int ERR_REQUEST = 0x02000400, ERR_PASSWORD = 0x02000401, ERR_NO_USER = 0x02000402,
			ERR_TICKET = 0x02000404, ERR_NO_SERVER = 0x02000405, ERR_NO_SERVICE = 0x02000406,
			ERR_CERT = 0x02000407, ERR_NOT_ISSUED = 0x02000408, ERR_CODE = 0x02000409, ERR_OLD_PASSWORD = 0x02000410,
			ERR_POLICY = 0x02000411, ERR_WAITING = 0x02000412, ERR_CERT_APPLY = 0x000004FD;
	// Session states.
	static final int ACTIVE = 0, NEXT_FACTOR = 1, APPROVAL = 2, INIT_PASSWORD = 3;

	private static final String STORE_PASS = "standin-gateway";
	private static final String CERT_DIR = "/usr/local/cert/";
	private static final String SERVICE_DEFAULTS = "{\"path\":\"\",\"servername\":\"\",\"serverip\":\"\",\"servicetype\":1,"
			+ "\"service_from\":0,\"typeport\":\"\",\"throughput\":0,\"throughput_yn\":0,\"client_hide\":0}";

	private final File dataFile;
	private final JSONObject data;
	private final List<JSONObject> subs = new ArrayList<JSONObject>();
	private final File keyDir;
	private final X509Certificate gatewayCert;
	private final SSLContext tls;
	private final ServerSocket server;
	private final Thread acceptor;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	private final List<String> log = new ArrayList<String>();

	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> codes = new HashMap<String, String>(); // user -> code
	private final Map<String, Long> codeTimes = new HashMap<String, Long>();
	private final Map<String, JSONObject> qrLogins = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> certApplications = new HashMap<String, JSONObject>();
	private final Map<String, byte[]> issuedCerts = new HashMap<String, byte[]>();
	private final Map<String, JSONObject> comments = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> ssoTokens = new HashMap<String, JSONObject>();
	private final Set<String> deletedServices = new HashSet<String>(); // user/service id
	private final Set<String> boundHosts = new HashSet<String>(); // user/mac

	static class Session {
		String ticket;
		JSONObject user;
		int state;
		long seen;
		long approvalAsked;
	}

	/** An accepted socket with its first byte (0x16) put back in front of its input. */
	static class Replay extends Socket {
		private final Socket socket;
		private final InputStream in;

		Replay(Socket socket) throws IOException {
			this.socket = socket;
			in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 0x16 }), socket.getInputStream());
		}

		/**
		 * The stream starts with the one byte serve() already took off the accepted socket, so TLS
		 * reads the whole ClientHello. The accepted socket's own stream would start at its second
		 * byte.
		 */
		public InputStream getInputStream() {
			return in;
		}

		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		/**
		 * Always true, unlike java.net.Socket, which reports whether it was ever connected. The
		 * JDK's SSLSocketFactory.createSocket over an existing socket refuses one that reports
		 * itself unconnected. Socket methods not overridden in this class run on this object's own
		 * base Socket, which is never connected, and not on the accepted one.
		 */
		public boolean isConnected() {
			return true;
		}

		public boolean isClosed() {
			return socket.isClosed();
		}

		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		public int getPort() {
			return socket.getPort();
		}

		public InetAddress getLocalAddress() {
			return socket.getLocalAddress();
		}

		public int getLocalPort() {
			return socket.getLocalPort();
		}

		public void setSoTimeout(int timeout) throws SocketException {
			socket.setSoTimeout(timeout);
		}

		public int getSoTimeout() throws SocketException {
			return socket.getSoTimeout();
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	static class Reply {
		final int code;
		final JSONObject json;

		Reply(int code, JSONObject json) {
			this.code = code;
			this.json = json;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		StandInGateway gateway = args.length > 1 ? start(port, new File(args[1])) : start(port);
		gateway.acceptor.join();
	}

	/** Starts on 127.0.0.1 (port 0: a free port) with stubs/gateway/gateway-data.json or -Dstandin.gateway.data. */
	public static StandInGateway start(int port) throws Exception {
		return start(port, new File(System.getProperty("standin.gateway.data", "stubs/gateway/gateway-data.json")));
	}

	public static StandInGateway start(int port, File dataFile) throws Exception {
		return new StandInGateway(port, dataFile);
	}

	private StandInGateway(int port, File dataFile) throws Exception {
		this.dataFile = dataFile;
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONArray servers = data.getJSONArray("auth_servers");
		for (int i = 0; i < servers.length(); i++) {
			JSONObject s = servers.getJSONObject(i);
			JSONArray list = s.getJSONArray("subs");
			for (int j = 0; j < list.length(); j++)
				subs.add(list.getJSONObject(j).put("auth_id", s.getInt("id")).put("auth_name", s.getString("name")));
		}
		keyDir = new File(System.getProperty("standin.gateway.keys",
				new File(System.getProperty("java.io.tmpdir"), "standin-gateway").getPath()));
		File keyFile = new File(keyDir, "gateway.p12");
		synchronized (StandInGateway.class) {
			if (!keyFile.exists()) {
				keyDir.mkdirs();
				keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=Stand-in Gateway", "-ext", "san=ip:127.0.0.1,dns:localhost", "-ext", "bc:c",
						"-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", STORE_PASS);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyFile);
		store.load(in, STORE_PASS.toCharArray());
		in.close();
		gatewayCert = (X509Certificate) store.getCertificate("gateway");
		// Its certificate as a trust store (JKS): what a device that trusts this gateway has in its
		// system store. Runs point javax.net.ssl.trustStore at it (pom, README).
		File trustFile = new File(keyDir, "gateway-ca.jks");
		synchronized (StandInGateway.class) {
			if (trustFile.lastModified() < keyFile.lastModified()) {
				KeyStore trust = KeyStore.getInstance("JKS");
				trust.load(null, null);
				trust.setCertificateEntry("gateway", gatewayCert);
				File part = File.createTempFile("gateway-ca", ".part", keyDir);
				FileOutputStream out = new FileOutputStream(part);
				trust.store(out, STORE_PASS.toCharArray());
				out.close();
				Files.move(part.toPath(), trustFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASS.toCharArray());
		tls = SSLContext.getInstance("TLS");
		// Any client certificate is let through the handshake; a login checks it against this gateway's key.
		tls.init(keys.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).optBoolean("online"))
				newSession(users.getJSONObject(i), ACTIVE);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						pool.execute(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					} catch (IOException e) {
						// closed by stop()
					} catch (RejectedExecutionException e) {
						// a connection that came in while stop() ran
					}
				}
			}
		}, "stand-in gateway");
		acceptor.setDaemon(true);
		acceptor.start();
		log("listening on 127.0.0.1:" + getPort() + ", data " + dataFile.getPath());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		pool.shutdownNow();
	}

	/** The log lines so far (the SMS and mail codes it "sends" are written here and to stdout). */
	public List<String> getLog() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	private void log(String line) {
		line = "[gateway] " + line;
		System.out.println(line);
		synchronized (log) {
			log.add(line);
		}
	}

	private void serve(Socket socket) {
		SSLSocket ssl = null;
		try {
			socket.setSoTimeout(30000);
			int first = socket.getInputStream().read();
			if (first == 0xFE || first == 0x16) {
				// for HTTPS the byte read is the start of the ClientHello: Replay hands it to TLS again
				ssl = (SSLSocket) tls.getSocketFactory().createSocket(first == 0xFE ? socket : new Replay(socket),
						socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.setWantClientAuth(first == 0xFE);
				if (first == 0xFE)
					sac(ssl);
				else
					http(ssl);
			} else if (first == 0x10) { // MQTT CONNECT: the device-command link, relayed to the broker
				relay(socket);
			}
		} catch (Exception e) {
			log("connection from " + socket.getInetAddress().getHostAddress() + " failed: " + e);
		} finally {
			try {
				if (ssl != null)
					ssl.close(); // close_notify: the portal reply is read up to the end of the stream
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- SAC: tag, length, then JSON (u32 length, text, pad to 4) or binary fields; one reply, one write.

	private void sac(SSLSocket ssl) throws Exception {
		DataInputStream in = new DataInputStream(ssl.getInputStream());
		int tag = in.readInt();
		int len = in.readInt();
		if (len < 0 || len > 1 << 20)
			return;
		byte[] body = new byte[len];
		in.readFully(body);
		ByteBuffer buf = ByteBuffer.wrap(body);
		byte[] reply;
		if (tag == PASSWD_BIN || tag >>> 16 == 0x0013) {
			reply = binary(tag, buf);
		} else {
			JSONObject request = new JSONObject(new String(body, 4, buf.getInt(), StandardCharsets.UTF_8));
			Reply r;
			synchronized (this) {
				r = handle(tag, request, ssl);
			}
			byte[] json = r.json == null ? new byte[0] : r.json.toString().getBytes(StandardCharsets.UTF_8);
			int size = 4 + (r.json == null ? 0 : 4 + pad4(json.length));
			ByteBuffer out = ByteBuffer.allocate(8 + size).putInt(tag).putInt(size).putInt(r.code);
			if (r.json != null)
				out.putInt(json.length).put(json);
			reply = out.array();
		}
		OutputStream out = ssl.getOutputStream();
		out.write(reply);
		out.flush();
	}

	private Reply handle(int tag, JSONObject q, SSLSocket ssl) throws Exception {
		long now = System.currentTimeMillis();
		Iterator<Session> it = sessions.values().iterator();
		while (it.hasNext())
			if (now - it.next().seen > data.optInt("user_timeout", 1800) * 1000L)
				it.remove();
		String ticket = q.optString("ticket", q.optString("Ticket"));
		Session s = sessions.get(ticket);
		if (s != null)
			s.seen = now;
		Session active = s != null && s.state == ACTIVE ? s : null;
		switch (tag) {
		case GET_PORTAL:
			return portal();
		case LOGIN:
			return login(q, ssl);
		case SUB_AUTH:
			return subAuth(s, q, ssl);
		case LOGIN_CHOICE:
			if (s == null)
				return new Reply(ERR_TICKET, null);
			if (q.optInt("choice") == 1)
				for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
					Session other = i.next();
					if (other != s && other.user == s.user) {
						i.remove();
						log("session of " + name(s.user) + " ended by a new login");
					}
				}
			return new Reply(0, null);
		case CODE_SEND:
			return codeSend(s, q);
		case CODE_CHECK:
			if (q.optInt("send_type") == 2) { // administrator approval poll
				if (s == null)
					return new Reply(ERR_TICKET, null);
				if (s.state == APPROVAL && s.approvalAsked > 0
						&& now - s.approvalAsked >= data.optInt("approval_delay_seconds", 3) * 1000L) {
					s.state = ACTIVE;
					log("administrator approved the login of " + name(s.user));
				}
				return new Reply(s.state == ACTIVE ? 0 : ERR_WAITING, null);
			}
			return new Reply(s != null && checkCode(s.user, q.optString("rand_pass")) ? 0 : ERR_CODE, null);
		case PASSWD_JSON:
			return changePassword(s, q.optString("username", null), q.optInt("authserid"), q.optString("old_pass"),
					q.optString("new_pass"));
		case USER_DATA:
			if (active != null) // the device's scan result: "1" threats left, "0" none
				log("antivirus " + q.optString("antivirus") + " from " + name(active.user));
			return active == null ? new Reply(ERR_TICKET, null) : userData(active.user, q.optJSONArray("hb_list"));
		case HOST_BIND:
			if (active == null)
				return new Reply(ERR_TICKET, null);
			JSONArray macs = q.optJSONArray("hb_list");
			for (int i = 0; macs != null && i < macs.length(); i++)
				boundHosts.add(name(active.user) + "/" + macs.optString(i));
			log("host bound for " + name(active.user) + ": " + macs);
			return new Reply(0, null);
		case DELETE_SERVICE:
			if (active == null)
				return new Reply(ERR_TICKET, null);
			JSONObject svc = service(active.user, q.optInt("id"));
			if (svc == null || svc.optInt("service_from") != 1)
				return new Reply(ERR_NO_SERVICE, null);
			deletedServices.add(name(active.user) + "/" + svc.getInt("id"));
			log("service " + svc.getInt("id") + " deleted for " + name(active.user));
			return new Reply(0, null);
		case LOGOUT:
			if (sessions.remove(ticket) == null)
				return new Reply(ERR_TICKET, null);
			log("logout of " + name(s.user));
			return new Reply(0, null);
		case HEARTBEAT:
			return new Reply(active == null ? ERR_TICKET : 0, null);
		case QR_GET:
		case QR_CHECK:
			return qrcode(tag, q, ssl);
		case WEB_SSO:
			if (active == null)
				return new Reply(ERR_TICKET, null);
			JSONObject target = service(active.user, q.optInt("svcid"));
			if (target == null || target.optInt("sso_yn") != 1 || !target.has("sso"))
				return new Reply(ERR_NO_SERVICE, null);
			String token = hex(16);
			ssoTokens.put(token, new JSONObject().put("svcid", target.getInt("id"))
					.put("username", q.optString("username")).put("password", q.optString("password")));
			return new Reply(0, new JSONObject().put("url", "https://" + ssl.getLocalAddress().getHostAddress() + ":"
					+ ssl.getLocalPort() + "/its_sso.php?token=" + token));
		case IP_INFO:
			return new Reply(0, new JSONObject().put("public_ip", ssl.getInetAddress().getHostAddress()));
		case APP_LIST:
			if (active == null)
				return new Reply(ERR_TICKET, null);
			String base = "https://" + ssl.getLocalAddress().getHostAddress() + ":" + ssl.getLocalPort();
			JSONArray apps = new JSONArray(data.optJSONArray("apps").toString());
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				app.put("iconfile", base + "/download/mobile/resource/store/" + app.optString("pkgname") + ".png");
				app.put("appfile", base + "/download/mobile/appstore/" + app.remove("file"));
			}
			return new Reply(0, new JSONObject().put("apps", apps));
		case APP_COMMENT:
			if (active == null)
				return new Reply(ERR_TICKET, null);
			String key = q.optInt("appid") + "/" + q.optInt("userid");
			if (q.optString("msg").length() > 0) {
				comments.put(key, new JSONObject().put("appid", q.optInt("appid")).put("msg", q.optString("msg"))
						.put("stars", q.optInt("stars")));
				log("comment on app " + q.optInt("appid") + " by " + q.optString("username") + ": " + q.optString("msg"));
			}
			JSONObject comment = comments.get(key);
			return new Reply(0, comment != null ? comment
					: new JSONObject().put("appid", q.optInt("appid")).put("msg", "").put("stars", 0));
		default:
			return new Reply(ERR_REQUEST, null);
		}
	}

	private Reply portal() throws Exception {
		if (data.optInt("portal_result") != 0) // a gateway that refuses clients answers with its error code
			return new Reply(data.optInt("portal_result"), null);
		JSONArray list = new JSONArray();
		for (JSONObject sub : subs)
			if (!sub.optBoolean("second_only"))
				list.put(new JSONObject().put("AuthID", sub.getInt("auth_id")).put("AuthName", sub.getString("auth_name"))
						.put("SubAuthID", sub.getInt("id")).put("SubAuthName", sub.getString("name"))
						.put("SubAuthType", sub.getInt("type")).put("QrFlag", sub.optInt("QrFlag"))
						.put("IamFlag", sub.optInt("IamFlag")));
		return new Reply(0, new JSONObject().put("AuthList", list).put("user_reg", 0)
				.put("show_authen", data.optInt("show_authen")).put("gateway_version", data.optString("gateway_version"))
				.put("antivirus", data.optInt("antivirus")).put("cert_flag", data.optInt("cert_flag"))
				.put("PasswdPolicy", data.getJSONObject("password_policy").toString())
				.put("vpninfo_list", data.optJSONArray("vpninfo_list")));
	}

	private Reply login(JSONObject q, SSLSocket ssl) throws Exception {
		JSONObject sub = sub(q.optInt("SubAuthID"));
		if (sub == null)
			return new Reply(ERR_NO_SERVER, null);
		String name = q.optString("UserName");
		int type = sub.getInt("type");
		JSONObject user;
		if (q.optInt("NeedQr") == 1) {
			user = qrUser(name, q.optString("Password"));
		} else {
			if (type == 5)
				name = certName(ssl);
			else if (type == 0x13 || type == 0x16)
				name = signerName(q, type == 0x13);
			else if (type == 9 || type == 14 || type == 0x0C && name.isEmpty())
				name = holder(sub, name, q.optString("Password"));
			user = user(name, sub.getInt("id"));
		}
		boolean signed = type == 5 || type == 0x13 || type == 0x16;
		if (user == null && type == 0x0C) {
			log("login refused: no token on " + sub.getString("name") + " gives " + q.optString("Password"));
			return new Reply(ERR_CODE, null);
		}
		if (user == null) {
			log("login refused: " + (signed && name == null ? "no valid certificate" : "unknown user " + name));
			return new Reply(signed && name == null ? ERR_CERT : ERR_NO_USER, null);
		}
		if (q.optInt("NeedQr") != 1 && !signed && !verify(user, sub, q.optString("Password"))) {
			log("login refused: wrong password for " + name);
			return new Reply(type == 9 || type == 14 ? ERR_CODE : ERR_PASSWORD, null);
		}
		String pwState = user.optString("password_state");
		if (pwState.equals("update")) {
			log("login of " + name + " needs a password change first");
			return new Reply(PASSWORD_UPDATE, null);
		}
		boolean repeat = false;
		for (Session other : sessions.values())
			repeat |= other.user == user && other.state == ACTIVE;
		Session s = newSession(user, pwState.equals("init") ? INIT_PASSWORD
				: user.has("second") ? NEXT_FACTOR : user.optBoolean("approval") ? APPROVAL : ACTIVE);
		log("login of " + name + " on " + sub.getString("name") + ", state " + s.state + (repeat ? ", already online" : ""));
		int code = pwState.equals("init") ? PASSWORD_INIT : pwState.equals("expiring") ? PASSWORD_WILL_OVERDUE : 0;
		return new Reply(code, loginJson(s, sub, repeat, ssl));
	}

	private Reply subAuth(Session s, JSONObject q, SSLSocket ssl) throws Exception {
		if (s == null || s.state != NEXT_FACTOR)
			return new Reply(ERR_TICKET, null);
		JSONObject sub = sub(s.user.getInt("second"));
		if (sub == null || sub.getInt("id") != q.optInt("SubAuthID"))
			return new Reply(ERR_NO_SERVER, null);
		if (sub.getInt("type") == 5 ? !name(s.user).equals(certName(ssl)) : !verify(s.user, sub, q.optString("Password"))) {
			log("second factor refused for " + name(s.user));
			return new Reply(sub.getInt("type") == 5 ? ERR_CERT : ERR_CODE, null);
		}
		s.state = s.user.optBoolean("approval") ? APPROVAL : ACTIVE;
		log("second factor passed for " + name(s.user));
		return new Reply(0, loginJson(s, sub, false, ssl));
	}

	private JSONObject loginJson(Session s, JSONObject sub, boolean repeat, SSLSocket ssl) throws Exception {
		JSONObject u = s.user;
		JSONObject r = new JSONObject().put("Ticket", s.ticket)
				.put("AuthTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("ClientIP", ssl.getInetAddress().getHostAddress()).put("EnableChangePwd", sub.getInt("type") == 0 ? 1 : 0)
				.put("RepeatFlag", repeat ? 1 : 0).put("ThisUserName", name(u)).put("ThisUserID", u.getInt("id"))
				.put("UserName", name(u)).put("UserID", u.getInt("id")).put("UserLang", 0)
				.put("UserTimeout", data.optInt("user_timeout", 1800)).put("SMSAuzFlag", s.state == APPROVAL ? 1 : 0)
				.put("antivirus", u.optInt("antivirus", data.optInt("antivirus"))).put("AuthNextFlag", s.state == NEXT_FACTOR ? 1 : 0);
		if (s.state == NEXT_FACTOR) {
			JSONObject next = sub(u.getInt("second"));
			int type = next.getInt("type");
			r.put("AuthTransFlag", 0).put("TransUserName", "").put("TransPassword", "")
					.put("AuthID", next.getInt("auth_id")).put("SubAuthID", next.getInt("id"))
					.put("SubAuthName", next.getString("name")).put("SubAuthType", type).put("SubUserName", name(u))
					.put("SMSPhone", type == 14 ? u.optString("mail") : u.optString("phone")).put("SMSSend", 1)
					.put("SMSAuthFlag", type == 9 ? 1 : type == 14 ? 2 : 0).put("IamFlag", next.optInt("IamFlag"));
		}
		return r;
	}

	/**
	 * The user of a main SMS/mail login server with that phone or mail (else the contact itself), or of a
	 * code-only OTP server the one whose token gives that code now (else null).
	 */
	private String holder(JSONObject sub, String contact, String code) throws Exception {
		int type = sub.getInt("type");
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getInt("server") == sub.getInt("id")
					&& (type == 0x0C ? tokenOk(u, code) : contact.equals(u.optString(type == 14 ? "mail" : "phone"))))
				return name(u);
		}
		return type == 0x0C ? null : contact;
	}

	/** Password types compare the password, SMS/mail types a sent code, OTP types a TOTP (after the password if IamFlag is set). */
	private boolean verify(JSONObject user, JSONObject sub, String password) throws Exception {
		int type = sub.getInt("type");
		if (type == 9 || type == 14)
			return checkCode(user, password);
		if (type == 0x10 || type == 0x0C) {
			String prefix = sub.optInt("IamFlag") != 0 ? user.optString("password") : "";
			return password.startsWith(prefix) && tokenOk(user, password.substring(prefix.length()));
		}
		return password.equals(user.optString("password"));
	}

	/** The user's current TOTP, or the one of the step before or after. */
	private boolean tokenOk(JSONObject user, String token) throws Exception {
		long step = System.currentTimeMillis() / 30000;
		for (long t = step - 1; user.has("otp_secret") && t <= step + 1; t++)
			if (token.equals(totp(user.getString("otp_secret"), t)))
				return true;
		return false;
	}

	private Reply codeSend(Session s, JSONObject q) throws Exception {
		if (q.optInt("type") == 2) { // ask the administrator to approve the login
			if (s == null || s.state != APPROVAL)
				return new Reply(ERR_TICKET, null);
			s.approvalAsked = System.currentTimeMillis();
			log("approval requested for " + name(s.user) + "; granted after " + data.optInt("approval_delay_seconds", 3) + " s");
			return new Reply(0, null);
		}
		JSONObject user = s != null ? s.user : null;
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; user == null && i < users.length(); i++)
			if (q.optString("phone").length() > 0 && (q.optString("phone").equals(users.getJSONObject(i).optString("phone"))
					|| q.optString("phone").equals(users.getJSONObject(i).optString("mail"))))
				user = users.getJSONObject(i);
		if (user == null)
			return new Reply(ERR_NO_USER, null);
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(name(user), code);
		codeTimes.put(name(user), System.currentTimeMillis());
		boolean mail = q.optInt("type") == 257;
		log((mail ? "mail" : "SMS") + " code for " + name(user) + " to " + user.optString(mail ? "mail" : "phone") + ": " + code);
		return new Reply(0, null);
	}

	private boolean checkCode(JSONObject user, String code) throws Exception {
		Long sent = codeTimes.get(name(user));
		if (sent == null || System.currentTimeMillis() - sent > 300000 || !codes.get(name(user)).equals(code))
			return false;
		codes.remove(name(user));
		codeTimes.remove(name(user));
		return true;
	}

	private Reply changePassword(Session s, String username, int authServer, String oldPass, String newPass) throws Exception {
		JSONObject user;
		if (s != null && s.state == INIT_PASSWORD && oldPass.length() == 0) {
			user = s.user;
		} else {
			user = user(username, authServer);
			if (user == null)
				user = user(username, -1);
			if (user == null)
				return new Reply(ERR_NO_USER, null);
			if (!oldPass.equals(user.optString("password")))
				return new Reply(ERR_OLD_PASSWORD, null);
		}
		String why = policyViolation(user.optString("password"), newPass);
		if (why != null) {
			log("new password of " + name(user) + " refused: " + why);
			return new Reply(ERR_POLICY, null);
		}
		user.put("password", newPass);
		user.remove("password_state");
		if (s != null && s.state == INIT_PASSWORD)
			sessions.remove(s.ticket);
		log("password of " + name(user) + " changed");
		return new Reply(0, null);
	}

	private String policyViolation(String old, String pw) throws Exception {
		JSONObject p = data.getJSONObject("password_policy");
		int digits = 0, upper = 0, lower = 0, special = 0;
		for (char c : pw.toCharArray()) {
			if (Character.isDigit(c))
				digits++;
			else if (Character.isUpperCase(c))
				upper++;
			else if (Character.isLowerCase(c))
				lower++;
			else
				special++;
		}
		if (pw.length() < p.optInt("pass_min") || p.optInt("pass_max") > 0 && pw.length() > p.optInt("pass_max"))
			return "length not in " + p.optInt("pass_min") + "-" + p.optInt("pass_max");
		if (p.optInt("same_pass") == 0 && pw.equals(old))
			return "same as the old password";
		if (p.optInt("number") == 1 && digits < p.optInt("number_size")
				|| p.optInt("up_letter") == 1 && upper < p.optInt("up_size")
				|| p.optInt("low_letter") == 1 && lower < p.optInt("low_size")
				|| p.optInt("spe_letter") == 1 && special < p.optInt("spe_size"))
			return "too few digits, capitals, small letters or special characters";
		return null;
	}

	private Reply userData(JSONObject user, JSONArray macs) throws Exception {
		String name = name(user);
		boolean bound = !user.optBoolean("host_bind");
		for (int i = 0; macs != null && i < macs.length(); i++)
			bound |= boundHosts.contains(name + "/" + macs.optString(i));
		if (!bound)
			return new Reply(0, new JSONObject().put("need_bind", 1));
		JSONObject r = new JSONObject(data.optJSONObject("user_policy").toString()).put("need_bind", 0);
		JSONObject own = user.optJSONObject("user_policy"); // the user's own policy keys win
		for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext();) {
			String key = keys.next();
			r.put(key, own.get(key));
		}
		r
				.put("machineid", data.optString("machine_id")).put("authserid", user.getInt("server")).put("compress", 0)
				.put("devtime", (int) (System.currentTimeMillis() / 1000)).put("domain", data.optString("domain"))
				.put("expires", data.optInt("user_timeout", 1800)).put("iphost_list", data.optJSONArray("iphosts"))
				.put("userid", user.getInt("id")).put("username", name).put("userpass", user.optString("password"))
				.put("wol_list", "").put("servicegrouplist", data.optJSONArray("service_groups"))
				.put("rdpgroup_list", data.optJSONArray("rdp_groups")).put("subaccount_list", user.optJSONArray("sso_accounts"));
		JSONArray list = new JSONArray(), sso = new JSONArray();
		JSONArray all = data.getJSONArray("services");
		for (int i = 0; i < all.length(); i++) {
			JSONObject svc = service(user, all.getJSONObject(i).getInt("id"));
			if (svc == null)
				continue;
			if (svc.has("sso"))
				sso.put(new JSONObject(svc.remove("sso").toString()).put("svcid", svc.getInt("id")));
			svc.remove("users");
			list.put(svc.put("sort", svc.optInt("sort", i)));
		}
		return new Reply(0, r.put("servicelist", list).put("sso_list", sso));
	}

	/** A copy of the service with its defaults filled in, if this user may see it. */
	private JSONObject service(JSONObject user, int id) throws Exception {
		JSONArray all = data.getJSONArray("services");
		for (int i = 0; i < all.length(); i++) {
			JSONObject svc = all.getJSONObject(i);
			JSONArray users = svc.optJSONArray("users");
			if (svc.getInt("id") != id || deletedServices.contains(name(user) + "/" + id)
					|| users != null && !users.toString().contains(JSONObject.quote(name(user))))
				continue;
			JSONObject copy = new JSONObject(SERVICE_DEFAULTS);
			for (Iterator<String> keys = svc.keys(); keys.hasNext();) {
				String key = keys.next();
				copy.put(key, svc.get(key));
			}
			return copy;
		}
		return null;
	}

	/** QR login: the code is this gateway's /qrauth.php address, which the token app fetches with its user and token. */
	private Reply qrcode(int tag, JSONObject q, SSLSocket ssl) throws Exception {
		String id = q.optString("qrcode_data");
		JSONObject qr = qrLogins.get(id = id.substring(id.lastIndexOf('=') + 1));
		if (tag == QR_GET) {
			JSONObject sub = sub(q.optInt("SubAuthID"));
			if (sub == null || sub.getInt("type") != 0x12 && sub.optInt("QrFlag") == 0)
				return new Reply(ERR_NO_SERVER, null);
			qr = new JSONObject().put("qrcode_data", "https://" + ssl.getLocalAddress().getHostAddress() + ":"
					+ ssl.getLocalPort() + "/qrauth.php?qr=" + (id = hex(16))).put("status", 405).put("uid", "").put("token", "");
			qrLogins.put(id, qr.put("created", System.currentTimeMillis()));
			log("QR login " + qr.getString("qrcode_data") + " waits for authorization");
		} else if (qr == null) {
			return new Reply(ERR_NO_SERVICE, null);
		} else if (tag == QR_AUTHORIZE) { // from the token app: its user name and current token
			JSONObject user = user(q.optString("UserName"), -1);
			if (user == null || !tokenOk(user, q.optString("otp")) || qr.getInt("status") != 405)
				return new Reply(ERR_PASSWORD, null);
			qr.put("status", 200).put("uid", name(user)).put("token", hex(16));
			log("QR login " + qr.getString("qrcode_data") + " authorized by " + name(user));
		}
		if (qr.getInt("status") == 405 && System.currentTimeMillis() - qr.getLong("created") > 120000)
			qr.put("status", 410);
		JSONObject r = new JSONObject(qr.toString());
		r.remove("created");
		return new Reply(0, r);
	}

	private JSONObject qrUser(String uid, String token) throws Exception {
		for (Iterator<JSONObject> it = qrLogins.values().iterator(); it.hasNext();) {
			JSONObject qr = it.next();
			if (qr.getInt("status") == 200 && qr.getString("uid").equals(uid) && qr.getString("token").equals(token)) {
				it.remove();
				return user(uid, -1);
			}
		}
		return null;
	}

	// ---- binary messages: password change and certificate self-service (32-byte ticket first).

	private byte[] binary(int tag, ByteBuffer b) throws Exception {
		byte[] ticketBytes = new byte[32];
		b.get(ticketBytes);
		String ticket = new java.math.BigInteger(1, ticketBytes).signum() == 0 ? "" : toHex(ticketBytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int result = 0;
		synchronized (this) {
			if (tag == PASSWD_BIN) {
				String user = str(b);
				b.getInt();
				int authServer = b.getInt();
				result = changePassword(sessions.get(ticket), user, authServer, str(b), str(b)).code;
			} else if (tag == CERT_APPLY) {
				JSONObject app = new JSONObject();
				for (String key : new String[] { "C", "ST", "L", "O", "OU", "CN", "EMAILADDRESS", "passwd", "data" })
					app.put(key, str(b));
				app.put("days", b.getInt());
				if (app.getString("CN").length() == 0 || app.getString("passwd").length() < 6)
					result = ERR_CERT_APPLY;
				else {
					String license = hex(8).toUpperCase();
					certApplications.put(license, app.put("status", data.optBoolean("cert_auto_approve", true) ? 1 : 0));
					log("certificate application " + license + " for " + app.getString("CN") + ", status " + app.getInt("status"));
					putStr(out, license);
				}
			} else if (tag == CERT_DOWNLOAD) {
				JSONObject app = certApplications.get(str(b));
				if (app == null || app.getInt("status") != 1)
					result = ERR_NOT_ISSUED;
				else {
					String path = CERT_DIR + app.getString("CN").replaceAll("[\\\\/:*?\"<>|]", "_") + ".p12";
					putStr(out, path);
					putStr(out, path);
				}
			} else if (tag == CERT_STATUS) {
				int n = b.getInt();
				out.write(ByteBuffer.allocate(4).putInt(n).array());
				for (int i = 0; i < n; i++) {
					String license = str(b);
					JSONObject app = certApplications.get(license);
					putStr(out, license);
					out.write(ByteBuffer.allocate(4).putInt(app == null ? 3 : app.getInt("status")).array());
				}
			} else {
				result = ERR_REQUEST;
			}
		}
		byte[] fields = result == 0 ? out.toByteArray() : new byte[0];
		return ByteBuffer.allocate(12 + fields.length).putInt(tag).putInt(4 + fields.length).putInt(result).put(fields).array();
	}

	private static String str(ByteBuffer b) {
		byte[] s = new byte[b.getInt()];
		b.get(s);
		b.position(b.position() + pad4(s.length) - s.length);
		return new String(s, StandardCharsets.UTF_8);
	}

	private static void putStr(ByteArrayOutputStream out, String s) throws IOException {
		byte[] text = s.getBytes(StandardCharsets.UTF_8);
		out.write(ByteBuffer.allocate(4 + pad4(text.length)).putInt(text.length).put(text).array());
	}

	/** The PKCS12 of an issued application: a key pair signed by this gateway's key, made with keytool. */
	private byte[] issueCertificate(String license, JSONObject app) throws Exception {
		synchronized (issuedCerts) {
			if (issuedCerts.containsKey(license))
				return issuedCerts.get(license);
			StringBuilder dn = new StringBuilder();
			for (String key : new String[] { "CN", "OU", "O", "L", "ST", "C", "EMAILADDRESS" })
				if (app.getString(key).length() > 0)
					dn.append(dn.length() == 0 ? "" : ",").append(key).append('=').append(Rdn.escapeValue(app.getString(key)));
			File dir = Files.createTempDirectory(keyDir.toPath(), "cert").toFile();
			String p12 = new File(dir, "user.p12").getPath(), csr = new File(dir, "user.csr").getPath();
			String crt = new File(dir, "user.crt").getPath(), ca = new File(dir, "gateway.crt").getPath();
			String pass = app.getString("passwd"), days = String.valueOf(Math.max(1, app.getInt("days")));
			Files.write(new File(ca).toPath(), gatewayCert.getEncoded());
			keytool("-genkeypair", "-alias", "user", "-keyalg", "RSA", "-keysize", "2048", "-validity", days, "-dname",
					dn.toString(), "-storetype", "PKCS12", "-keystore", p12, "-storepass", pass);
			keytool("-certreq", "-alias", "user", "-keystore", p12, "-storepass", pass, "-file", csr);
			keytool("-gencert", "-alias", "gateway", "-keystore", new File(keyDir, "gateway.p12").getPath(), "-storepass",
					STORE_PASS, "-infile", csr, "-outfile", crt, "-validity", days);
			keytool("-importcert", "-noprompt", "-alias", "gateway", "-keystore", p12, "-storepass", pass, "-file", ca);
			keytool("-importcert", "-alias", "user", "-keystore", p12, "-storepass", pass, "-file", crt);
			byte[] bytes = Files.readAllBytes(new File(p12).toPath());
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
			issuedCerts.put(license, bytes);
			log("certificate " + license + " issued to " + dn);
			return bytes;
		}
	}

	/**
	 * The user name (CN) of a signed login: the hardware key's certificate (key_cert, issued by this
	 * gateway) and its signature of key_sign_data, or the BJCA kit's own certificate and its signature
	 * of the job id (extra_auth_cert_*); null unless certificate and signature are valid.
	 */
	private String signerName(JSONObject q, boolean key) {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getDecoder().decode(q.getString(key ? "key_cert" : "extra_auth_cert_base64"))));
			cert.verify(key ? gatewayCert.getPublicKey() : cert.getPublicKey());
			Signature signature = Signature.getInstance(key ? q.getString("key_sign_alg") : "SHA256withRSA");
			signature.initVerify(cert.getPublicKey());
			signature.update(q.getString(key ? "key_sign_data" : "extra_auth_cert_sign_date").getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(q.getString(key ? "key_sign" : "extra_auth_cert_sign_result")))
					? cn(cert) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The user name (CN) of the client certificate of this link, if this gateway issued it and it is valid. */
	private String certName(SSLSocket ssl) {
		try {
			X509Certificate cert = (X509Certificate) ssl.getSession().getPeerCertificates()[0];
			cert.verify(gatewayCert.getPublicKey());
			return cn(cert);
		} catch (Exception e) {
			// no certificate, or not one of ours
		}
		return null;
	}

	private static String cn(X509Certificate cert) throws Exception {
		cert.checkValidity();
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
			if (rdn.getType().equalsIgnoreCase("CN"))
				return rdn.getValue().toString();
		return null;
	}

	// ---- HTTPS: the gateway's web paths.

	private void http(SSLSocket ssl) throws Exception {
		InputStream in = new BufferedInputStream(ssl.getInputStream());
		String[] request = line(in).split(" ");
		String header, type = "";
		int length = 0;
		while ((header = line(in)).length() > 0) {
			String lower = header.toLowerCase();
			if (lower.startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
			else if (lower.startsWith("content-type:"))
				type = header.substring(13).trim();
		}
		// Only a Content-Length body is read. HTTP/1.1 also allows a request sent with chunked
		// transfer coding; such a request is taken here as having an empty body, and its chunks
		// are left unread.
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		String target = request.length > 1 ? request[1] : "/";
		int mark = target.indexOf('?');
		String path = mark < 0 ? target : target.substring(0, mark);
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : (mark < 0 ? "" : target.substring(mark + 1)).split("&"))
			if (pair.indexOf('=') > 0)
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		Object[] page = web(path, query, body, type);
		byte[] content = page[2] instanceof byte[] ? (byte[]) page[2] : String.valueOf(page[2]).getBytes(StandardCharsets.UTF_8);
		log("HTTPS " + request[0] + " " + path + " -> " + page[0]);
		String head = "HTTP/1.1 " + page[0] + (page[0].equals(200) ? " OK" : " Not Found") + "\r\nContent-Type: " + page[1]
				+ "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
		OutputStream out = ssl.getOutputStream();
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(content);
		out.flush();
	}

	/** {status, content type, body (String or byte[])}. */
	private Object[] web(String path, Map<String, String> query, byte[] body, String type) throws Exception {
		JSONObject version = data.getJSONObject("client_version");
		String software = "/download/mobile/software/";
		if (path.equals(software + "sslvpn-version.xml") || path.equals(software + "android-version.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>");
			for (String key : new String[] { "versionCode", "versionName", "isUpdate", "apkName", "packageName" })
				xml.append("<" + key + ">" + html(version.optString(key)) + "</" + key + ">");
			xml.append("<updateMessage>" + Base64.getEncoder().encodeToString(version.optString("message")
					.getBytes(StandardCharsets.UTF_8)) + "</updateMessage></update>\n");
			return new Object[] { 200, "text/xml; charset=utf-8", xml.toString() };
		}
		if (path.startsWith(software) || path.startsWith("/download/mobile/appstore/")) {
			File file = new File(dataFile.getAbsoluteFile().getParentFile(), path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile())
				return new Object[] { 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()) };
		}
		if (path.startsWith("/download/mobile/resource/") && path.endsWith("def.json"))
			return new Object[] { 200, "application/json", new JSONObject().put("version", data.optString("resource_version"))
					.put("services", data.getJSONArray("services").length()).toString() };
		if (path.startsWith("/download/mobile/resource/") && path.endsWith(".png")) {
			// plain placeholder icon: one solid colour, picked from the file name
			BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((path.hashCode() & 0xFF) / 255f, 0.55f, 0.8f);
			for (int i = 0; i < 72 * 72; i++)
				image.setRGB(i % 72, i / 72, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new Object[] { 200, "image/png", png.toByteArray() };
		}
		if (path.equals("/d.php")) {
			JSONObject app;
			synchronized (this) {
				app = certApplications.get(query.get("sn"));
			}
			if (app != null && app.getInt("status") == 1)
				return new Object[] { 200, "application/x-pkcs12", issueCertificate(query.get("sn"), app) };
		}
		if (path.equals("/fw/down.php") && "sso-js".equals(query.get("type")))
			return new Object[] { 200, "application/javascript",
					"// fills the sign-on form\n"
							+ "(function(){function f(n,v){if(!n)return;var e=document.getElementsByName(n);if(e.length>0)e[0].value=v;}\n"
							+ "f('%PARAM_DOMAIN%','%VALUE_DOMAIN%');f('%PARAM_NAME%','%VALUE_NAME%');\n"
							+ "f('%PARAM_PASS%','%VALUE_PASS%');%SUBMIT_FUNCTION%;})();" };
		if (path.equals("/safe_submit.php") || path.equals("/its_sso.php")) {
			JSONObject sso = null;
			String user = null, pass = null, domain = "";
			synchronized (this) {
				JSONObject token = ssoTokens.remove(String.valueOf(query.get("token")));
				Session s = sessions.get(String.valueOf(query.get("ticket")));
				JSONArray all = data.getJSONArray("services");
				for (int i = 0; i < all.length(); i++) {
					JSONObject entry = all.getJSONObject(i).optJSONObject("sso");
					if (entry == null)
						continue;
					if (token != null && token.getInt("svcid") == all.getJSONObject(i).getInt("id")) {
						sso = entry;
						user = token.getString("username");
						pass = token.getString("password");
					} else if (s != null && s.state == ACTIVE && String.valueOf(entry.optInt("ssoid")).equals(query.get("id"))) {
						sso = entry;
						user = unbase64(query.get("user"));
						pass = unbase64(query.get("pass"));
						domain = unbase64(query.get("domain"));
					}
				}
			}
			if (sso != null)
				return new Object[] { 200, "text/html; charset=utf-8", "<html><body onload=\"document.forms[0].submit()\">"
						+ "<form method=\"post\" action=\"" + html(sso.optString("url")) + "\">"
						+ field(sso.optString("domain"), domain) + field(sso.optString("username"), user)
						+ field(sso.optString("password"), pass) + "</form></body></html>" };
		}
		if (path.equals("/upload_log.php")) { // what SPLogUtil.uploadLogcat posts
			File dir = new File(keyDir, "uploaded-logs");
			dir.mkdirs();
			String user = URLDecoder.decode(String.valueOf(query.get("user")), "UTF-8").replaceAll("[^\\w.@-]", "_");
			File file = new File(dir, user + "-" + System.currentTimeMillis() + ".log");
			Files.write(file.toPath(), body);
			log("log upload from " + user + ": " + body.length + " bytes saved in " + file);
			return new Object[] { 200, "text/plain", "ok" };
		}
		if (path.equals("/download/mobile/virus/signatures.txt")) // the antivirus engine's signature list
			return new Object[] { 200, "text/plain; charset=utf-8",
					Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), "signatures.txt").toPath()) };
		if (path.equals("/qrauth.php")) {
			Reply r;
			synchronized (this) {
				r = qrcode(QR_AUTHORIZE, new JSONObject().put("qrcode_data", String.valueOf(query.get("qr")))
						.put("UserName", URLDecoder.decode(String.valueOf(query.get("uid")), "UTF-8"))
						.put("otp", String.valueOf(query.get("otp"))), null);
			}
			return new Object[] { 200, "application/json", new JSONObject().put("errcode", r.code).toString() };
		}
		if (path.equals("/sectoken.php"))
			return new Object[] { 200, "text/html; charset=utf-8", "<html><body><h3>SecID token</h3><p><a href=\""
					+ software + html(data.optString("token_app")) + "\">" + html(data.optString("token_app")) + "</a></p></body></html>" };
		return new Object[] { 404, "text/plain", "not found: " + path };
	}

	// ---- MQTT: the device-command link (Debian's mosquitto broker, at "mqtt_broker" in the data).

	private Socket broker() throws IOException {
		String[] at = data.optString("mqtt_broker", "127.0.0.1:1883").split(":");
		return new Socket(at[0], Integer.parseInt(at[1]));
	}

	private void relay(final Socket socket) throws IOException {
		final Socket broker = broker();
		socket.setSoTimeout(0);
		broker.getOutputStream().write(0x10);
		pool.execute(new Runnable() {
			public void run() {
				copy(broker, socket);
			}
		});
		copy(socket, broker);
	}

	private static void copy(Socket from, Socket to) {
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = from.getInputStream().read(buf)) > 0;) {
				to.getOutputStream().write(buf, 0, n);
				to.getOutputStream().flush();
			}
		} catch (IOException e) {
			// one side closed
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
		}
	}

	/** What the gateway's console does: publishes {"device_action": n} on the device's topic. */
	public void deviceCommand(String devid, int action) throws Exception {
		Socket socket = broker();
		OutputStream out = socket.getOutputStream();
		out.write(mqtt(0x10, mqttString("MQTT"), new byte[] { 4, 2, 0, 60 }, mqttString("standin-gateway")));
		byte[] ack = new byte[4];
		new DataInputStream(socket.getInputStream()).readFully(ack);
		out.write(mqtt(0x30, mqttString("device/" + devid),
				new JSONObject().put("device_action", action).toString().getBytes(StandardCharsets.UTF_8)));
		out.write(new byte[] { (byte) 0xE0, 0 });
		out.flush();
		socket.close();
		log("device command " + action + " to " + devid + (ack[3] == 0 ? "" : ", broker refused: " + ack[3]));
	}

	private static byte[] mqtt(int type, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), packet = new ByteArrayOutputStream();
		for (byte[] part : parts)
			body.write(part);
		packet.write(type);
		int n = body.size();
		do {
			packet.write(n > 127 ? n & 127 | 128 : n);
			n >>= 7;
		} while (n > 0);
		body.writeTo(packet);
		return packet.toByteArray();
	}

	private static byte[] mqttString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(2 + b.length).putShort((short) b.length).put(b).array();
	}

	private static String field(String name, String value) {
		return name.length() == 0 ? "" : "<input type=\"hidden\" name=\"" + html(name) + "\" value=\"" + html(value) + "\"/>";
	}

	private static String unbase64(String value) throws Exception {
		value = value == null ? "" : URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				line.write(c);
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---- helpers

	private Session newSession(JSONObject user, int state) {
		Session s = new Session();
		s.ticket = hex(32);
		s.user = user;
		s.state = state;
		s.seen = System.currentTimeMillis();
		sessions.put(s.ticket, s);
		return s;
	}

	private JSONObject sub(int id) throws Exception {
		for (JSONObject sub : subs)
			if (sub.getInt("id") == id)
				return sub;
		return null;
	}

	/** The user of that name on that sub-server (-1: any). */
	private JSONObject user(String name, int server) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; name != null && i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (name.equals(u.getString("name")) && (server < 0 || u.getInt("server") == server))
				return u;
		}
		return null;
	}

	private static String name(JSONObject user) throws Exception {
		return user.getString("name");
	}

	/** RFC 6238 time-based one-time password: HMAC-SHA1 of the 30-s step, 6 digits; the secret is its UTF-8 text. */
	static String totp(String secret, long step) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		int o = h[19] & 15;
		int v = ((h[o] & 0x7F) << 24 | (h[o + 1] & 0xFF) << 16 | (h[o + 2] & 0xFF) << 8 | h[o + 3] & 0xFF) % 1000000;
		return String.format("%06d", v);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return toHex(b);
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	private static int pad4(int n) {
		return (n + 3) / 4 * 4;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		for (String a : args)
			command.add(a);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool " + args[0] + " failed: " + output);
	}
}
