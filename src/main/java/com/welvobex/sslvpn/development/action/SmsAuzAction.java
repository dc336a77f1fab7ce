/*
 * Sends one SMS request over a connected socket and returns the server's result code. The two
 * methods differ only in the message tag and the JSON keys. Each request is an 8-byte header (tag,
 * body length) followed by a JSON body, and the reply's int at offset 8 is the result. A null
 * socket returns -1 without sending; otherwise the streams and socket are closed before returning.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

public class SmsAuzAction {
	public static int  sendSmsAuzMsg(Socket tcp_client, String smsTicket) throws Exception {
		if( null == tcp_client )
			return -1;
		OutputStream os = tcp_client.getOutputStream();
		InputStream is = tcp_client.getInputStream();
		
		byte[] buf = new byte[128];
		HelpClass.intToBytes(MsgSacTag.SMS_SEND, buf, 0);
		// This length is only a placeholder, replaced by len - 8 after the JSON is written.
		HelpClass.intToBytes(0x04, buf, 4);
		JSONObject json = new JSONObject();
		json.put("ticket", smsTicket);
		json.put("type", 2);
		json.put("phone", "");
		
		
		int len = HelpClass.setJsonData(buf, 8, json);
		HelpClass.intToBytes(len-8, buf, 4);

				
		os.write(buf, 0, len);
		os.flush();
		
		buf = new byte[64];
		// Only the first 12 reply bytes matter: tag and length are just logged, and the int at
		// offset 8 is returned.
		HelpClass.readReply(is, buf);
		Log.d("Tag", Integer.toHexString(HelpClass.bytesToInt(buf, 0)));
		Log.d("Len", String.valueOf(HelpClass.bytesToInt(buf, 4)));
		int result = HelpClass.bytesToInt(buf, 8);
		Log.d("result", String.valueOf(result));
		if(null!=os)
            os.close();
        if(null!=is)
            is.close();
        if(null!=tcp_client)
        	tcp_client.close();
		return result;
	}
	
	/**
	 * Uses the same framing as sendSmsAuzMsg, but with the SMS_VALIDATION tag, and sends send_type
	 * and an empty rand_pass instead of type and phone.
	 */
	public static int getSmsAuzValidation(Socket tcp_client, String smsTicket) throws Exception {
		if( null == tcp_client )
			return -1;
		OutputStream os = tcp_client.getOutputStream();
		InputStream is = tcp_client.getInputStream();
		
		byte[] buf = new byte[128];
		HelpClass.intToBytes(MsgSacTag.SMS_VALIDATION, buf, 0);
		HelpClass.intToBytes(0x04, buf, 4);
		JSONObject json = new JSONObject();
		json.put("ticket", smsTicket);
		json.put("send_type", 2);
		json.put("rand_pass", "");
		
		
		int len = HelpClass.setJsonData(buf, 8, json);
		HelpClass.intToBytes(len-8, buf, 4);
		
		os.write(buf, 0, len);
		os.flush();
		
		buf = new byte[64];
		HelpClass.readReply(is, buf);
		Log.d("Tag", Integer.toHexString(HelpClass.bytesToInt(buf, 0)));
		Log.d("Len", String.valueOf(HelpClass.bytesToInt(buf, 4)));
		int result = HelpClass.bytesToInt(buf, 8);
		Log.d("result", String.valueOf(result));
		if(null!=os)
            os.close();
        if(null!=is)
            is.close();
        if(null!=tcp_client)
        	tcp_client.close();
		return result;
	}

	
}
