/*
 * Submits the SMS code the user entered and stores the server's result code in the given
 * SmsValidation. The request is a tag word, a length word and a JSON body of ticket, the fixed
 * type SEND_TYPE and rand_pass. After one reply is read, the socket and its streams are closed on
 * every path that got past the null check.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.SmsValidation;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

public class JsonSmsValidationAction {
	
	@SuppressWarnings({ "deprecation", "resource" })
	public SmsValidation msgSacSmsValidation(Socket socket,SmsValidation smsValidation) throws SocketException,Exception {
		// -1 stays as the result if the exchange throws; a null socket returns null instead of the
		// object.
		smsValidation.setResult(-1);
		if(null == socket)
			return null;
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		byte[] data = new byte[1024];
		HelpClass.intToBytes(MsgSacTag.SMS_VALIDATION, data, 0);
		HelpClass.intToBytes(12, data, 4);

		JSONObject json = new JSONObject();
		json.put("ticket", smsValidation.getStringTicket());
		Log.d("smslog","sms Validation Send_type:"+SEND_TYPE);
		json.put("type", SEND_TYPE);
		Log.d("smslog","sms Validation Rand_pass set");
		json.put("rand_pass", smsValidation.getRand_pass());
		int index = HelpClass.setJsonData(data, 8, json);
		// The length word counts only the JSON bytes after the 8-byte header.
		HelpClass.intToBytes(index - 8, data, 4);		
		out.write(data, 0, index);		
		out.flush();
		
		byte[] read = new byte[1024];
		// The whole reply is read, as long as its length word says. The tag and length are only
		// logged, and the result is read from offset 8.
		HelpClass.readReply(in, read);
		String tag = Integer.toHexString(HelpClass.bytesToInt(read, 0));
		Log.d("Tag", tag);
		int len = HelpClass.bytesToInt(read, 4);
		Log.d("Len", String.valueOf(len));
		int value = HelpClass.bytesToInt(read, 8);
		Log.d("result", ""+Integer.toHexString(value));
		smsValidation.setResult(value);

		if (null != out)
			out.close();
		if (null != in)
			in.close();
		if (null != socket)
			socket.close();
		return smsValidation;	
	}
	
	/**
	 * The type value sent with every validation request; it is not taken from the model.
	 */
	final static int SEND_TYPE = 1;
	
}
