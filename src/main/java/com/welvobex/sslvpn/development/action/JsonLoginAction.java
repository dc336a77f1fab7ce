/*
 * Sends the login request and the login-choice request to the gateway, each as one framed JSON
 * exchange over a connected socket that is closed on every return after the null-socket check.
 * msg_sac_login first copies identity fields from the LoginRequest into the response. It then
 * assembles credentials, device details and extra key/value pairs, and for one sub-auth type
 * passes them to a key-certificate signing step. It parses the reply into a LoginResponse, keeping
 * the session ticket as both hex text and raw bytes. msgSacLoginChoice sends a ticket string with
 * the user's choice and stores only the result code.
 */
package com.welvobex.sslvpn.development.action;

import android.text.TextUtils;
import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.LoginChoice;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.secure.PLog;
import com.secure.comm.utils.SPNetUtil;
import com.secure.sportal.gateway.msg.LoginReq;
import com.secure.sportal.sdk.SPVPNTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLoginAction 
{
	private static final String TAG = "JsonLoginAction";

	public JsonLoginAction() {
		super();
	}

	/**
	 * 登录请求
	 */
	public LoginResponse msg_sac_login(Socket client, LoginRequest mLogin, String ip, int port )
			throws SocketException, Exception {
		InputStream is = null;
		OutputStream os = null;

		// Auth id, name, type and emark are copied before any I/O, so even a failed or null-free
		// error response identifies which authenticator was tried.
		LoginResponse mLoginRsp = new LoginResponse();
		mLoginRsp.setResult(-1);
		mLoginRsp.setAuther_id(mLogin.getAuther_id());
		mLoginRsp.setAuther_name(mLogin.getAuther_name());
		mLoginRsp.auth_type = mLogin.getAuther_type();
		mLoginRsp.emark = mLogin.emark;
		if (client == null) {
			return null;
		}

		os = client.getOutputStream();
		is = client.getInputStream();

		byte[] bArray = new byte[1024 * 64];
		HelpClass.intToBytes(MsgSacTag.LOGIN, bArray, 0);
		// Placeholder payload length, overwritten with nLen - 8 once the JSON is serialized.
		HelpClass.intToBytes(0x0C, bArray, 4);

		JSONObject jobject = new JSONObject();
		jobject.put("client_version", "sky.20170501");
        jobject.put("AuthID", mLogin.getListAuther_id());
		jobject.put("UserType", mLogin.getUsertype());
        jobject.put("SubAuthID", mLogin.getAuther_id());
        jobject.put("SubAuthType", mLogin.getAuther_type());
		// The DingDing OEM build sends its dingding_code as UserName plus the service URL; other
		// builds send the entered user name.
		if( GlobalApp.isOemDingDing()){
			jobject.put("UserName", mLogin.dingding_code);
			jobject.put("extra_dd_access_url", mLogin.service_url);
		} else {
			jobject.put("UserName", mLogin.getName());
		}
		jobject.put("Password", mLogin.getPassword());
		jobject.put("CertPath", mLogin.getCertpath());
		jobject.put("ClientIP", "");
		jobject.put("ClientInf", "");
		jobject.put("AccessMethod", 20);
		jobject.put("AccessType", 2);
		jobject.put("ClientDesc", "Android");
		jobject.put("HostName", mLogin.getVpn_ip());
		jobject.put("port", port);
		jobject.put("SecMobi", "1");
		jobject.put("NeedQr", mLogin.qrcode_flag);
		// emark is added only when non-empty, so a null or empty value leaves the key out
		// entirely.
		if (!TextUtils.isEmpty(mLogin.emark)) {
			jobject.put("emark", mLogin.emark);
		}

		jobject.put("wifi_address", SPNetUtil.getWifiMac(null));
		jobject.put("DeviceInfo", LoginReq.devInfo(null, null));

		// Extra entries are put after the fixed fields, so an extra key with the same name as one
		// above replaces that value in the request.
		for( Map.Entry<String, String> entry:mLogin.extra_map.entrySet())
		{
			String key = entry.getKey(), value = entry.getValue();
			Log.d(TAG, "sac login extra key "+key+", value "+value+"\n");

			jobject.put( key, value);
		}


        // For sub-auth type 0x13 the request object is handed to SPVPNTool.getTFKeyCertSign with
        // the key PIN, app and container; if it returns false nothing is sent, the socket is
        // closed and result 0x02000424 is returned.
        if (mLogin.getAuther_type() == 0x00000013) {
            if(!SPVPNTool.getTFKeyCertSign(mLogin.key_pin, mLogin.key_app, mLogin.key_container, null, jobject)) {
                mLoginRsp.setResult(0x02000424);
                client.close();
                return mLoginRsp;
            }
        }

		// Serialized only after the signing step, so any change that step makes to jobject is part
		// of the frame that is sent.
		int nLen = HelpClass.setJsonData(bArray, 8, jobject);
		HelpClass.intToBytes(nLen - 8, bArray, 4);
		
		os.write(bArray, 0, nLen);
		os.flush();
		
		
		byte[] bOut = new byte[1024*16];//接收缓冲区
		HelpClass.readReply(is, bOut);
		
		int tag = HelpClass.bytesToInt(bOut, 0);
		PLog.v("msg_sac_login rsp Tag 0x%s", Integer.toHexString(tag));
		
		int len = HelpClass.bytesToInt(bOut, 4);
		PLog.v("msg_sac_login rsp Len %s", String.valueOf(len));
		
		int result = HelpClass.bytesToInt(bOut, 8);
		PLog.v("msg_sac_login rsp Result 0x%s", Integer.toHexString(result));

		mLoginRsp.setResult(result);		
		// Only success and the PASSWORD_WILL_OVERDUE and PASSWORD_INIT codes go on to the body
		// parse; any other code ends the exchange here.
		if( result != 0  && result != MsgSacTag.PASSWORD_WILL_OVERDUE && result != MsgSacTag.PASSWORD_INIT)
		{	
			if( os != null )
				os.close();
			if(is != null)
				is.close();
			if (client != null)
				client.close();

			// For the Jtyh OEM build, this one failure code still comes with a JSON body, from
			// which errorleft_times is read; if the body is missing the field is not assigned.
			if( GlobalApp.isOemJtyh() && result == 33555656) {
				JSONObject obj = HelpClass.getJsonData(bOut, 12);
				if (obj != null)
					mLoginRsp.errorleft_times = obj.optInt("errorleft_times");
			}
			
			return mLoginRsp; // 登陆失败
		}
			
		// Keeps on the response the exact request text that was sent, extra fields included.
		mLoginRsp.loginjson = jobject.toString();

		// From here on required keys are read with get methods, so a body missing any of them
		// throws out of the method.
		JSONObject obj = HelpClass.getJsonData(bOut, 12);
		
		String ticket = obj.getString("Ticket");

		// 十六进制票据字符串转换为字节数组
		byte[] btData = new byte[MsgSacTag.TICKETLEN];
		int m = 0;
		// Each pair of hex digits becomes one byte, e.g. "0AFF" gives 0x0A then 0xFF, stored as 10
		// and -1 after the byte cast; bytes the loop never reaches stay 0.
		for( int i=0; i<ticket.length(); i+=2 )
		{
			try
			{
				
				btData[m] = (byte) Integer.parseInt(ticket.substring(i, i+2), 16);
				m++;
			}catch(NumberFormatException   e)   
              {   
                      // A pair that is not valid hex is logged and skipped without advancing m, so
                      // every later byte shifts one place left.
                      Log.e("sslvpnlog","Error:"+e.toString());
                      e.printStackTrace();   
              }

			
		}

		// The ticket is kept both as raw bytes and as the original hex string, which the later
		// ticket-based requests send.
		mLoginRsp.setTicket( btData );
		mLoginRsp.setStringTicket( ticket );

		mLoginRsp.setLogin_time( obj.getString("AuthTime"));
		mLoginRsp.setIpaddr(obj.getString("ClientIP"));
		mLoginRsp.setChangePWDMask( obj.getInt("EnableChangePwd") );
		mLoginRsp.setIf_login_repeat(obj.getInt("RepeatFlag"));
		mLoginRsp.setSMSAuzFlag(obj.optInt("SMSAuzFlag"));
		
		mLoginRsp.setUser_name(obj.getString("ThisUserName") );
		mLoginRsp.setUser_id(obj.getInt("ThisUserID"));
		mLoginRsp.setMainUser_name( obj.getString("UserName"));
		mLoginRsp.setMainUser_id(obj.getInt("UserID"));
		mLoginRsp.setLang(obj.getInt("UserLang"));

		mLoginRsp.setUser_timeout( obj.getInt("UserTimeout") );

		mLoginRsp.antivirus = obj.optInt("antivirus", 0) != 0;
		mLoginRsp.eid = obj.optInt("eid", 0);
		
		// The SMS, transfer-user and sub-authenticator fields below are read only when
		// AuthNextFlag is 1; in that branch AuthTransFlag, TransUserName, TransPassword and the
		// sub-auth id, name, type and user name are required.
		int nAuthNext = obj.getInt("AuthNextFlag");
		mLoginRsp.setAuthNextFlag(nAuthNext);
		
		if( nAuthNext == 1 )
		{
			mLoginRsp.setCellPhone(obj.optString("SMSPhone", "") );
			mLoginRsp.setSmsSend(obj.optInt("SMSSend"));
			mLoginRsp.setAuthTransFlag(obj.getInt("AuthTransFlag"));
			mLoginRsp.setTransname(obj.getString("TransUserName") );
			mLoginRsp.setTranspasswd(obj.getString("TransPassword"));
			mLoginRsp.setSMSAuthFlag( obj.optInt("SMSAuthFlag", 0) );
            mLoginRsp.setAuthID(obj.getInt("AuthID"));
            mLoginRsp.setSubAuthID(obj.getInt("SubAuthID"));
            mLoginRsp.setSubAuthName(obj.getString("SubAuthName"));
            mLoginRsp.setSubAuthType(obj.getInt("SubAuthType"));
            mLoginRsp.setSubUserName(obj.getString("SubUserName"));

			mLoginRsp.qrcode_flag = obj.optInt("QrFlag");
			mLoginRsp.secid_flag = obj.optInt("IamFlag");
			mLoginRsp.sub_auth_key_container = obj.optString("auth_key_container");
			mLoginRsp.sub_auth_key_app = obj.optString("auth_key_app");
			mLoginRsp.sub_auth_cert_type = obj.optString("auth_cert_type");
		}
		
		// The address fields come from the caller's arguments, not from the reply.
		mLoginRsp.setIp(ip);
		mLoginRsp.setPort(port);
		
		// For the Jtyh OEM build, package_name_list is cleared and refilled with each entry's
		// name, so a missing list leaves it empty rather than stale.
		if(GlobalApp.isOemJtyh()){
			JSONArray array = obj.optJSONArray("process_request_list");
			mLoginRsp.package_name_list.clear();
			if(array != null)
				for (int i = 0; i<array.length(); i++){
					JSONObject o = array.optJSONObject(i);
					String name = o.optString("name");
					mLoginRsp.package_name_list.add(name);
				}
		}
		
		if( os != null )
			os.close();
		if(is != null)
			is.close();
		if (client != null)
			client.close();
		return mLoginRsp; // 登陆成功
	}

	/**
	 * Sends the ticket with the user's choice and records only the reply's result code on the same
	 * LoginChoice object; no reply body is parsed.
	 */
	public LoginChoice msgSacLoginChoice(Socket client, LoginChoice mLogin) throws SocketException, Exception {
		
		InputStream is = null;
		OutputStream os = null;

		mLogin.setResult(-1);	
		
		if ( client == null )
			return null;
	
		os = client.getOutputStream();
		is = client.getInputStream();
		
		byte[] bArray = new byte[1024*16];	//发送缓冲区
		HelpClass.intToBytes(MsgSacTag.LOGIN_CHOICE, bArray, 0);
		HelpClass.intToBytes(0x0C, bArray, 4);
		
		JSONObject object  = new JSONObject();
        String ticketText = mLogin.getStringTicket();
        // The same ticket text goes under both the Ticket and the ticket keys.
        object.put("Ticket", ticketText);
        object.put("ticket", ticketText);
		object.put("choice", mLogin.getChoice() );
		
		int nLen = HelpClass.setJsonData(bArray, 8, object);
		HelpClass.intToBytes( nLen - 8, bArray, 4);
		
		os.write(bArray, 0, nLen);
		os.flush();
		
		
		byte[] bOut = new byte[1024*16];//接收缓冲区
		HelpClass.readReply(is, bOut);
		
		int tag = HelpClass.bytesToInt(bOut, 0);
		Log.d("Tag", Integer.toHexString(tag));
		
		int len = HelpClass.bytesToInt(bOut, 4);
		Log.d("Len", String.valueOf(len));
		
		int result = HelpClass.bytesToInt(bOut, 8);
		Log.d("result", String.valueOf(result));
	
		// Both branches below close the streams and socket and return mLogin, so success and
		// failure differ only in the stored result.
		mLogin.setResult(result);
		if( result != 0 )
		{	//选择失败
			if( os != null )
				os.close();
			if(is != null)
				is.close();
			if (client != null)
				client.close();	
			return mLogin;
		}
			
		if( os != null )
			os.close();
		if(is != null)
			is.close();
		if (client != null)
			client.close();
		return mLogin;
	}

}
