/*
 * Runs a secondary authentication step over a connected socket and turns the server reply into a
 * new LoginResponse. The request is a tag word, a length word and a JSON body built from the
 * SubAuth fields, with a certificate signing step first for one auther type; the reply is read as
 * a length-prefixed frame. Result codes other than success and the two password-state codes end
 * the exchange early. Otherwise the reply JSON is copied into the response, including a
 * hex-decoded ticket and extra fields when AuthNextFlag is 1. The socket is closed before each
 * non-null return.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.secure.sportal.sdk.SPVPNTool;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSubAuthAction {
	
	@SuppressWarnings("resource")
	public LoginResponse msgSacSubAuth(Socket socket, SubAuth subAuth) throws SocketException, Exception {
		// The response is created and given the auther name before the null check, but a null
		// socket returns null, not this object.
		LoginResponse loginResponse =new LoginResponse();
		Log.d("yuanj","subAuth.getAuther_name()="+subAuth.getAuther_name());
		loginResponse.setAuther_name(subAuth.getAuther_name());
		if (null == socket)
			return null;
		OutputStream out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(socket.getInputStream());

		// A 65536-byte request buffer; the whole frame, header plus JSON, must fit in it.
		byte[] data = new byte[0x10000];
		HelpClass.intToBytes(MsgSacTag.SUB_AUTH, data, 0);
		HelpClass.intToBytes(12, data, 4);

		JSONObject json = new JSONObject();
		String stringticket = subAuth.getStringTicket();
		json.put("Ticket", stringticket);
		json.put("ticket", stringticket);
		json.put("AuthID", subAuth.getListAuther_id());
		json.put("SubAuthID", subAuth.getAuther_id());
		json.put("SubAuthType", subAuth.getAuther_type());
		json.put("UserType", subAuth.getUsertype());
		json.put("UserName", subAuth.getName());
		json.put("Password", subAuth.getPassword());
		json.put("CertPath", subAuth.getCertpath());
		json.put("NeedQr", subAuth.qr_flag);
		
		
		// Auther type 19 needs SPVPNTool.getTFKeyCertSign to succeed first; it gets the key PIN,
		// app and container and the request JSON.
		if (subAuth.getAuther_type() == 19) {
			boolean certSignSuccess = SPVPNTool.getTFKeyCertSign(subAuth.key_pin, subAuth.key_app, subAuth.key_container, null, json);
			// If signing fails, nothing is written, the socket is closed and the response returns
			// with this fixed result code.
			if (!certSignSuccess) {
				loginResponse.setResult(33555492);
				socket.close();
				return loginResponse;
			}

		}

		int index = HelpClass.setJsonData(data, 8, json);

		HelpClass.intToBytes(index - 8, data, 4);
		out.write(data, 0, index);
		out.flush();
		byte[] read = new byte[8];
		// The 8-byte header is read in full first so its length word can size the rest: a length
		// of 200 grows read to 208 bytes, and readFully then waits for exactly 200 more.
		in.readFully(read);
		read = Arrays.copyOf(read, 8 + HelpClass.bytesToInt(read, 4));
		in.readFully(read, 8, read.length - 8);
		String tag = Integer.toHexString(HelpClass.bytesToInt(read, 0));
		Log.d("Tag", tag);
		int len = HelpClass.bytesToInt(read, 4);
		Log.d("Len", String.valueOf(len));
		int value = HelpClass.bytesToInt(read, 8);
		loginResponse.setResult(value);
		Log.d("result", String.valueOf(value));
		// Success, PASSWORD_WILL_OVERDUE and PASSWORD_INIT all go on to parse the reply body; any
		// other code closes everything and returns with only the result and auther name set.
		if (value != 0 && value != MsgSacTag.PASSWORD_WILL_OVERDUE && value != MsgSacTag.PASSWORD_INIT) {
			if (null != out)
				out.close();
			if (null != in)
				in.close();
			if (null != socket)
				socket.close();
			return loginResponse;
		}

		// The reply JSON starts at offset 12, after the tag, length and result words.
		JSONObject jsonResponse =HelpClass.getJsonData(read, 12);
		// getString throws if the reply has no "Ticket" key, so a reply that passed the result
		// check but lacks one ends in an exception.
		String stringTicket = jsonResponse.getString("Ticket");
		int len_stringticket = stringTicket.length();
		// decode the hex ticket string into bytes
		byte[] ticketBytes = new byte[MsgSacTag.TICKETLEN];
		int j = 0;
		// Each pass parses two hex characters; an odd trailing character is ignored and decoding
		// stops at TICKETLEN bytes. A bad pair is skipped without advancing j, so later bytes
		// shift left and unused tail bytes stay zero: "0aZZff" gives 0x0a, 0xff.
		for(int i=0; i + 1 < len_stringticket && j < ticketBytes.length; i = i+2){
			try{
				ticketBytes[j] = (byte) Integer.parseInt(stringTicket.substring(i,i+2),16);
				j++;
			}catch(NumberFormatException e){
				Log.e("sslvpnlog", "Error:"+e.toString());
				e.printStackTrace();
			}
		}
		loginResponse.setTicket(ticketBytes);
		loginResponse.setStringTicket(stringTicket);
		loginResponse.setLogin_time(jsonResponse.optString("AuthTime", ""));
		loginResponse.setIpaddr(jsonResponse.optString("ClientIP",""));
		loginResponse.setChangePWDMask(jsonResponse.optInt("EnableChangePwd", 0));
		loginResponse.setIf_login_repeat(jsonResponse.optInt("RepeatFlag", -1));
		loginResponse.setSMSAuzFlag(jsonResponse.optInt("SMSAuzFlag", -1));
		loginResponse.setUser_name(jsonResponse.optString("ThisUserName", ""));
		loginResponse.setUser_id(jsonResponse.optInt("ThisUserID", -1));
		loginResponse.setMainUser_name(jsonResponse.optString("UserName", ""));
		loginResponse.setMainUser_id(jsonResponse.optInt("UserID", -1));
		loginResponse.setLang(jsonResponse.optInt("UserLang", -1));
		loginResponse.setUser_timeout(jsonResponse.optInt("UserTimeout", -1));
		// Any non-zero antivirus value counts as true; QrFlag and IamFlag default to 0 when
		// absent.
		loginResponse.antivirus = (jsonResponse.optInt("antivirus", 0) != 0);
		loginResponse.qrcode_flag = jsonResponse.optInt("QrFlag");
		loginResponse.secid_flag = jsonResponse.optInt("IamFlag");
		int authNextFlag = jsonResponse.optInt("AuthNextFlag", -1);
		loginResponse.setAuthNextFlag(authNextFlag);
		// Only when AuthNextFlag equals 1 are the sub-auth fields read; the getInt and getString
		// calls here throw if their keys are missing, unlike the opt reads above.
		if(authNextFlag == 1){
			loginResponse.setCellPhone(jsonResponse.optString("SMSPhone", ""));
			loginResponse.setSmsSend(jsonResponse.optInt("SMSSend"));
			loginResponse.setAuthTransFlag(jsonResponse.getInt("AuthTransFlag"));
			loginResponse.setTransname(jsonResponse.getString("TransUserName"));
			loginResponse.setTranspasswd(jsonResponse.getString("TransPassword"));
			loginResponse.setSMSAuthFlag(jsonResponse.getInt("SMSAuthFlag"));
			loginResponse.setAuthID(jsonResponse.getInt("AuthID"));
			loginResponse.setSubAuthID(jsonResponse.getInt("SubAuthID"));
			loginResponse.setSubAuthName(jsonResponse.getString("SubAuthName"));
			loginResponse.setSubAuthType(jsonResponse.getInt("SubAuthType"));
			loginResponse.setSubUserName(jsonResponse.getString("SubUserName"));
			loginResponse.qrcode_flag = jsonResponse.optInt("QrFlag");
			loginResponse.secid_flag = jsonResponse.optInt("IamFlag");
			loginResponse.sub_auth_key_container = jsonResponse.optString("auth_key_container");
			loginResponse.sub_auth_key_app = jsonResponse.optString("auth_key_app");
			loginResponse.sub_auth_cert_type = jsonResponse.optString("auth_cert_type");
		}
		
		// When GlobalApp.isOemJtyh() holds, the "name" of each process_request_list entry is
		// appended to package_name_list; a missing array adds nothing.
		if(GlobalApp.isOemJtyh()) {
			JSONArray processList = jsonResponse.optJSONArray("process_request_list");
			if(null != processList) {
				for(int i = 0;i < processList.length();i++) {
					JSONObject process = processList.optJSONObject(i);
					String packageName = process.optString("name");
					loginResponse.package_name_list.add(packageName);
				}
			}
		}
		
		if (null != out)
			out.close();
		if (null != in)
			in.close();
		if (null != socket)
			socket.close();
		return loginResponse;
	}
}
