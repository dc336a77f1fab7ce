package com.freerdp.freerdpcore.application;

import android.app.Application;
import android.content.Intent;

import com.esg360.vpnclient.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.freerdp.freerdpcore.domain.WsdpSession;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.secmobi.utils.VpnExceptionHandler;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.tool.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: process-wide state, the OEM switches of this build, the logged-in session and
 * the running remote-desktop sessions.
 */
public class GlobalApp extends Application {

	/** Current gateway and user, shown in logs and log uploads. */
	public static class LoginData {
		public String server_addrs = "";
		public int server_port;
		public String username = "";
	}

	public static boolean isRunning = false;
	public static boolean mqtt_enable = false;
	public static boolean fresco_mode = true;
	public static String log_path = "";
	public static String OEM_NAME = "";
	public static String alias_ip = "";
	public static String PIN_CODE = "";
	public static int standard_port;
	public static LoginData login_data = new LoginData();

	private static GlobalApp sInstance;
	/** Remote-desktop sessions by service id. */
	private static final Map<Integer, WsdpSession> sSessions = new HashMap<Integer, WsdpSession>();

	public String main_user_pass = "";
	private UserData mUserData;
	private LoginInfo mLoginInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		OEM_NAME = getString(R.string.oem_name);
		Language.initLocale(this);
		VpnExceptionHandler.getInstance().setDefault();
		// without native code the image pipeline keeps its buffers on the Java heap too
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
	}

	public static boolean isOemJtyh() {
		return "jtyh".equals(OEM_NAME);
	}

	public static boolean isOemZsh() {
		return "zsh_otp".equals(OEM_NAME);
	}

	public static boolean isOemCssg() {
		return "cssg".equals(OEM_NAME);
	}

	public static boolean isOemTianji() {
		return "tianji".equals(OEM_NAME);
	}

	public static boolean isOemZjga() {
		return "zjga".equals(OEM_NAME);
	}

	public static boolean isOemDingDing() {
		return "dingding".equals(OEM_NAME);
	}

	public static boolean isOemGM() {
		return "gm".equals(OEM_NAME);
	}

	public static boolean isOemGxgf() {
		return "gxgf".equals(OEM_NAME);
	}

	public static boolean isOemBfgy() {
		return "bfgy".equals(OEM_NAME);
	}

	public static boolean isOemBJCA() {
		return "bjca".equals(OEM_NAME);
	}

	public static boolean isOemXyzf() {
		return "xyzf".equals(OEM_NAME);
	}

	public static boolean isOemCaini() {
		return "caini".equals(OEM_NAME);
	}

	public static boolean isShowDiagnosis() {
		return true;
	}

	public static boolean isShowUploadLog() {
		return true;
	}

	/**
	 * The key under which a gateway is saved. The zsh build saves the gateway under the
	 * "address@alias" the user picked, so a bare address maps back to it.
	 */
	public static String getZshAddress(String host) {
		if (isOemZsh() && alias_ip != null && alias_ip.startsWith(host + "@")) {
			return alias_ip;
		}
		return host;
	}

	public void setRuntimeData(UserData userData, LoginInfo loginInfo) {
		mUserData = userData;
		mLoginInfo = loginInfo;
	}

	public UserData getUserData() {
		return mUserData;
	}

	public LoginInfo getLoginInfo() {
		return mLoginInfo;
	}

	/** Called by the remote-desktop screen when the session of a service starts. */
	public void AddWsdpSession(int serviceId, WsdpSession session) {
		synchronized (sSessions) {
			sSessions.put(serviceId, session);
		}
	}

	public WsdpSession GetWsdpSession(int serviceId) {
		synchronized (sSessions) {
			return sSessions.get(serviceId);
		}
	}

	public Boolean RdpIsRunning(int serviceId) {
		synchronized (sSessions) {
			return sSessions.containsKey(serviceId);
		}
	}

	public void RemoveWsdpSession(WsdpSession session) {
		synchronized (sSessions) {
			sSessions.values().remove(session);
		}
	}

	/** Asks every remote-desktop session to disconnect and forgets them. */
	public static void DisconnectAll() {
		ArrayList<WsdpSession> sessions;
		synchronized (sSessions) {
			sessions = new ArrayList<WsdpSession>(sSessions.values());
			sSessions.clear();
		}
		if (sInstance == null) {
			return;
		}
		for (WsdpSession session : sessions) {
			Intent intent = new Intent("com.freerdp.freerdpcore.services.disconnect");
			intent.setPackage(sInstance.getPackageName());
			intent.putExtra("SessionInst", session.getSessionInst());
			sInstance.sendBroadcast(intent);
		}
	}
}
