/*
 * Asks the server to send an SMS for the current ticket and stores the returned result code in the
 * given SmsSend. The request is a tag word, a length word and a JSON body of ticket, numeric type
 * and phone; one reply is read and the socket is closed afterwards.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.SmsSend;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

public class JsonSmsSendAction {

	@SuppressWarnings({ "deprecation", "resource" })
	public SmsSend msgSacSmsSend(Socket socket,SmsSend smsSend) throws SocketException,Exception  {
		smsSend.setResult(-1);
		if(null == socket)
			return null;
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		byte[] data = new byte[1024];
		HelpClass.intToBytes(MsgSacTag.SMS_SEND, data, 0);
		HelpClass.intToBytes(12, data, 4);
		JSONObject json = new JSONObject();
		json.put("ticket", smsSend.getStringTicket());
		// The send type is held as a string and parsed here, so a non-numeric value throws
		// NumberFormatException before anything is sent.
		json.put("type", Integer.parseInt(smsSend.getSend_type()));
		json.put("phone", smsSend.getPhone());
		int index = HelpClass.setJsonData(data, 8, json);
		HelpClass.intToBytes(index - 8, data, 4);		
		out.write(data, 0, index);
		out.flush();
		
		byte[] read = new byte[1024];
		HelpClass.readReply(in, read);
		String tag = Integer.toHexString(HelpClass.bytesToInt(read, 0));
		Log.d("Tag", tag);
		int len = HelpClass.bytesToInt(read, 4);
		Log.d("Len", String.valueOf(len));
		// The reply's third word is the result; the tag and length are only logged.
		int value = HelpClass.bytesToInt(read, 8);
		smsSend.setResult(value);
		Log.d("result", String.valueOf(value));
		
		if (null != out)
			out.close();
		if (null != in)
			in.close();		
		if (null != socket)
			socket.close();
		return smsSend;	
	}
	
}
