/*
 * Queries the gateway for its portal settings over an already-connected socket and turns the reply
 * into a GetPortal object. One request frame is sent: a 4-byte tag, a 4-byte payload length, then
 * JSON carrying the hostname, port and access method. The whole reply is then read until the peer
 * closes the stream or 100 KB arrive. The result code at offset 8 decides between an early return
 * and parsing the JSON body at offset 12 into authentication servers, SM crypto settings, password
 * policy and VPN address aliases. Each return after the null-socket check closes the streams and
 * the socket, so one call that returns normally uses up the socket.
 */
package com.welvobex.sslvpn.development.action;

import android.text.TextUtils;
import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.secure.PLog;
import com.secure.sportal.jni.SPLibBridge;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonGetPortalAction {

	final static String TAG = "JsonGetPortalActionLog";
	
	public JsonGetPortalAction() {
		super();
	}

	/**
	 * 获取门户信息（认证服务器列表、密码策略、VPN地址列表等）
	 */
	public GetPortal msg_sac_get_portal(Socket client, String strHostName,int nPort)throws SocketException, Exception {
		
		InputStream is = null;
		OutputStream os = null;		
		// The -1 is overwritten by the reply's result code before mPortal is returned; a null
		// socket returns null instead of this object.
		GetPortal mPortal = new GetPortal();
		mPortal.setResult(-1);	
		
		if ( client == null )
			return null;
	
		os = client.getOutputStream();
		is = client.getInputStream();

		byte[] bArray = new byte[1024];	//发送缓冲区
		// The tag goes in bytes 0-3, and bytes 4-7 hold a placeholder length that is replaced once
		// the JSON size is known.
		HelpClass.intToBytes(MsgSacTag.GET_PORTAL, bArray, 0);
		HelpClass.intToBytes(0, bArray, 4);

		JSONObject jobject = new JSONObject();
		jobject.put("hostname", strHostName);
		jobject.put("port", nPort);
		jobject.put("AccessMethod", 20);
		
		// nLen is treated as the frame's end offset: everything up to it is written, and the
		// length field gets nLen minus the 8 header bytes, so if nLen comes back as 58 the length
		// field holds 50 and 58 bytes are sent.
		int nLen = HelpClass.setJsonData(bArray, 8, jobject);
		HelpClass.intToBytes(nLen - 8, bArray, 4);
		os.write(bArray, 0, nLen);
		os.flush();
			
		byte[] bOut = new byte[100 * 1024];//接收缓冲区
		int numRead = -1;
		int numTotal = 0;
		byte[] bAppendBuf = new byte[1024]; 
		// Reads in chunks of at most 1 KB, each capped by the room left, until end of stream or
		// until 100 KB are held; the loop only ends early when the peer closes the connection, and
		// anything past 100 KB is left unread.
		while( numTotal < bOut.length
				&& ( numRead = is.read(bAppendBuf, 0, Math.min(bAppendBuf.length, bOut.length - numTotal))) != -1 )
		{
			System.arraycopy(bAppendBuf, 0 , bOut, numTotal, numRead); //读到一部分数据，就拷贝进来
			numTotal +=  numRead;
		}
		Log.d(TAG, "msg_sac_get_portal read length is " + numTotal);

		//head has 8 bytes.first four bytes is the control id; the second is the whole packet length.
		// 包头有8个字节。前4个字节，是控制代码，包括了或不包括压缩位或加密位在内的整个包的负载长度。
		int tag = HelpClass.bytesToInt(bOut, 0);
		Log.d(TAG, "Tag=" + Integer.toHexString(tag));

		int len = HelpClass.bytesToInt(bOut, 4);
		Log.d(TAG, "Len=" + Integer.toHexString(len));

		//JSON协议，包总长度为：8+json的长度(4-7位的数值)。
		int result = HelpClass.bytesToInt(bOut, 8);
		
		// The top bit of the tag is masked off before comparing, so a reply tag that differs from
		// GET_PORTAL only in bit 31 still matches; any other tag forces the result to -1.
		if((tag&0x7fffffff) != MsgSacTag.GET_PORTAL) 
			result=-1;
		
		Log.d(TAG, "result=" + result);
	
		mPortal.setResult(result);
		// A non-zero result carries no JSON body, so everything is closed and the object comes
		// back with only the result set.
		if( result != 0 ){
			//失败是没有JSON包的
			if( os != null )
				os.close();
			if(is != null)
				is.close();
			if (client != null)
				client.close();
			return mPortal;
		}
			
		// Unlike the error-code case above, a body that getJsonData cannot turn into an object
		// yields null rather than a GetPortal.
		JSONObject obj = HelpClass.getJsonData(bOut, 12);
		if( obj == null)
		{
			Log.e(TAG, "HelpClass.getJsonData return null");
			if( os != null )
				os.close();
			if(is != null)
				is.close();
			if (client != null)
				client.close();
			return null;
		}

		JSONArray authList = obj.optJSONArray("AuthList");
		
		int nArraySize;
		if ( authList != null )
			nArraySize = authList.length();
		else
			nArraySize = 0;
		
		List<AuthServer> mList = null;
		
		// The count is stored even when it is zero, and the list stays null unless at least one
		// entry exists.
		mPortal.setAuthsvr_count(nArraySize);
		
		if( nArraySize > 0 )
			mList = new ArrayList<AuthServer>();
		
		for (int k = 0; k < nArraySize; k++) 
		{
			AuthServer mServer = new AuthServer();
			// AuthID, AuthName, SubAuthID, SubAuthName and SubAuthType are read with get methods
			// and throw if absent, aborting the whole call; the opt fields fall back to 0 or an
			// empty string.
			JSONObject authObj = authList.getJSONObject(k);

			mServer.setId( authObj.getInt("AuthID"));
			mServer.setName( authObj.getString("AuthName") );
			mServer.setSubId( authObj.getInt("SubAuthID") );
			mServer.setSubName( authObj.getString("SubAuthName") );
			mServer.setSubType( authObj.getInt("SubAuthType"));

			mServer.qrcode_flag = authObj.optInt("QrFlag");
			mServer.secid_flag = authObj.optInt("IamFlag");
			mServer.sub_auth_key_container = authObj.optString("auth_key_container");
			mServer.sub_auth_key_app = authObj.optString("auth_key_app");
			mServer.sub_auth_cert_type = authObj.optString("auth_cert_type");

			// Each server records the host and port the request was sent to, not an address taken
			// from the reply.
			mServer.setIp(strHostName);
			mServer.setPort(nPort);
			mList.add(mServer);
		}
		mPortal.setAuthsvr_list(mList);

        // get gateway version info.
        mPortal.gateway_version = obj.optString("gateway_version");

        // get antivirus status.
        mPortal.antivirus = obj.optInt("antivirus", 0);
        PLog.v("PortalInfo antivirus=%d", mPortal.antivirus);

        // get smx info.
        mPortal.smxAlgID = obj.optInt("sm_enc_algo_id", 0);
        mPortal.smxAlgCipher = obj.optString("sm_enc_algo", "");
        mPortal.smxContainer = obj.optString("sm2_container", "");
        mPortal.smxApp = obj.optString("sm2_application", "");
        mPortal.smxCertEnable = obj.optInt("sm_cert", 0) > 0;
        // Only the SM cipher name is passed to the native bridge; the other three arguments are
        // empty strings.
        SPLibBridge.setSSLSMX(mPortal.smxAlgCipher, "", "", "");
        PLog.v("PortalInfo SMX alg_cipher=%s, alg_id=%d, container=%s, app=%s, cert=%s",
                mPortal.smxAlgCipher, mPortal.smxAlgID, mPortal.smxContainer, mPortal.smxApp,
                mPortal.smxCertEnable?"true":"false");

		// user_reg and show_authen are required and throw if missing, while the two values after
		// them default to 0.
		mPortal.setClient_reg(obj.getInt("user_reg"));
		mPortal.setShow_authen( obj.getInt("show_authen"));
		mPortal.setTerminal_line_type(obj.optInt("terminal_line_type", 0));
		mPortal.setCert_flag(obj.optInt("cert_flag", 0));
		
		// PasswdPolicy arrives as a JSON string nested inside the body, so it is read as text,
		// stripped of a leading byte-order mark and parsed a second time.
		String jsonString = obj.getString("PasswdPolicy");
		Log.d("PasswdPolicy", "jsonString=" + jsonString);
		
		jsonString = JsonGetPortalAction.removeBOM(jsonString);
		JSONObject pwdObj = new JSONObject(jsonString);

        // Keeps the re-serialized policy text alongside the typed copy built below.
        mPortal.passwd_policy_str = pwdObj.toString();

		PasswdPolicyClass mPasswdPolicy = new PasswdPolicyClass();
		// All fourteen policy values are required; a single missing key throws and the whole
		// portal query fails.
		mPasswdPolicy.setPassMin(pwdObj.getInt("pass_min"));
		mPasswdPolicy.setPassMax(pwdObj.getInt("pass_max"));
		mPasswdPolicy.setPassChange(pwdObj.getInt("pass_change"));
		mPasswdPolicy.setPassWarning(pwdObj.getInt("pass_warning"));
		mPasswdPolicy.setFirstLogin(pwdObj.getInt("first_login"));
		mPasswdPolicy.setSamePass(pwdObj.getInt("same_pass"));
		mPasswdPolicy.setNumber(pwdObj.getInt("number"));
		mPasswdPolicy.setNumberSize(pwdObj.getInt("number_size"));
		mPasswdPolicy.setUpLetter(pwdObj.getInt("up_letter"));
		mPasswdPolicy.setUpLetterSize(pwdObj.getInt("up_size"));
		mPasswdPolicy.setLowLetter(pwdObj.getInt("low_letter"));
		mPasswdPolicy.setLowSize(pwdObj.getInt("low_size"));
		mPasswdPolicy.setSpeLetter(pwdObj.getInt("spe_letter"));
		mPasswdPolicy.setSpeSize(pwdObj.getInt("spe_size"));
		mPortal.setPasswdPolicy(mPasswdPolicy);

        JSONArray vpninfo_list = obj.optJSONArray("vpninfo_list");
		int nVpnInfoSize;
		if ( vpninfo_list != null )
			nVpnInfoSize = vpninfo_list.length();
		else
			nVpnInfoSize = 0;
		// The alias list is created only when entries exist and none is present yet, so with no
		// vpninfo_list the field keeps its existing value.
		if( nVpnInfoSize> 0 && mPortal.addrs_alias_list == null )
			mPortal.addrs_alias_list = new ArrayList<HashMap<String,String>>();

		for (int k = 0; k < nVpnInfoSize; k++)
        {
			// Each entry becomes a map with the keys addrs and alias, and missing fields become
			// empty strings.
			HashMap<String, String> addrs_alias = new HashMap<String, String>();
			JSONObject vpnInfoObj = vpninfo_list.getJSONObject(k);
			addrs_alias.put("addrs", vpnInfoObj.optString("vpninfo_ip"));
			addrs_alias.put("alias", vpnInfoObj.optString("vpninfo_name"));
			mPortal.addrs_alias_list.add(addrs_alias);
		}

		// Any positive dns_resolve_once sets is_fixed_ip; zero, negative or missing leaves it
		// false.
		mPortal.is_fixed_ip = obj.optInt("dns_resolve_once") > 0;

		// Written to a static field on GlobalApp, so this value outlives the returned object and
		// is seen by every reader of that field; it is 0 when absent.
		GlobalApp.standard_port = obj.optInt("standard_port");

		if( os != null )
			os.close();
		if(is != null)
			is.close();
		if (client != null)
			client.close();
		return mPortal;
	}

	/**
	 * Input that begins with U+FEFF, such as a mark followed by {}, comes back as {}; only one
	 * leading mark is removed, and null or empty input is returned unchanged.
	 */
	public static final String removeBOM(String data) {
		if (TextUtils.isEmpty(data)) {
			return data;
		}
		if (data.startsWith("\ufeff")) {
			Log.e(TAG, "Json字符串BOM头处理");
			return data.substring(1);
		} else {
			return data;
		}
	}
}
