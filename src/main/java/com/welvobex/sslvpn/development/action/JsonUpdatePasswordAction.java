/*
 * Sends a password-change request over a connected socket and records the server's result code in
 * the given UpdatePassword. The request is a tag word, a length word and a JSON body of ticket,
 * username, usertype, authserid, old and new passwords and emark. One reply is read and checked
 * against the request's tag, and then the socket is closed.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

public class JsonUpdatePasswordAction {
	static final String TAG = "JsonUpdatePasswordActionLog";

	@SuppressWarnings("resource")
	public UpdatePassword msgSacUpdatePassword(Socket socket, UpdatePassword updatePassword) throws SocketException, Exception {
		updatePassword.setResult(-1);
		if (null == socket)
			return null;
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		// The request buffer is only 256 bytes, so the header and the JSON with both passwords
		// must fit in it.
		byte[] data = new byte[256];
		HelpClass.intToBytes(MsgSacTag.UPDATE_PASSWD_JSON, data, 0);
		
		HelpClass.intToBytes(4, data, 4);
		JSONObject json = new JSONObject();
		json.put("ticket", updatePassword.getStringTicket());
		String s_username = updatePassword.getUserName();
		json.put("username", s_username);
		Log.d(TAG, "userName="+s_username);
		int usertype = updatePassword.getUserType();
		json.put("usertype", usertype);
		Log.d(TAG, "usertype="+usertype);
		int authserid = updatePassword.getAuthser_id();
		json.put("authserid", authserid);
		Log.d(TAG, "authserid="+authserid);
		json.put("old_pass", updatePassword.getPassword_old());
		json.put("new_pass", updatePassword.getPassword_new());
		json.put("emark", updatePassword.emark);
		int index = HelpClass.setJsonData(data, 8, json);
		// The length word is the JSON end offset minus the 8-byte header.
		HelpClass.intToBytes(index - 8, data, 4);

		out.write(data, 0, index);
		out.flush();

		byte[] read = new byte[1024];
		HelpClass.readReply(in, read);
		int tag = HelpClass.bytesToInt(read, 0);
		Log.d("Tag", Integer.toHexString(tag));
		int len = HelpClass.bytesToInt(read, 4);
		Log.d("Len", String.valueOf(len));
		int value = HelpClass.bytesToInt(read, 8);
		// reply must carry the request's tag (high bit ignored)
		if((tag & 0x7fffffff) != MsgSacTag.UPDATE_PASSWD_JSON)
		{
			// A reply with another tag is reported as -1, the same value set before sending; a
			// reply tagged UPDATE_PASSWD_JSON with the high bit set still passes.
			value=-1;
		} 
		updatePassword.setResult(value);
		Log.d("result", String.valueOf(value));

		if (value != 0) {
			if (null != out)
				out.close();
			if (null != in)
				in.close();
			if (null != socket)
				socket.close();
			return updatePassword;
		}
		if (null != out)
			out.close();
		if (null != in)
			in.close();
		if (null != socket)
			socket.close();
		return updatePassword;
	}
}
