/*
 * Sends a host-bind request over an already connected socket and records the server's result code
 * in the given PutHostBind. The request is an 8-byte header (message tag, then body length)
 * followed by a JSON body holding the ticket, the host-check result and the hardware address list.
 * One reply is read, and then the socket is closed whatever the result.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.PutHostBind;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPutHostBindAction {

	@SuppressWarnings("resource")
	public PutHostBind msgSacPutHostbind(Socket socket, PutHostBind puthostbind) throws SocketException, Exception {
		// The result stays -1 until a reply is parsed; a null socket returns null and leaves it at
		// -1.
		puthostbind.setResult(-1);
		if (null == socket)
			return null;
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		byte[] data = new byte[1024];
		HelpClass.intToBytes(MsgSacTag.PUT_HOSTBIND, data, 0);
		HelpClass.intToBytes(20, data, 4);
		JSONObject json = new JSONObject();
		json.put("ticket", puthostbind.getStringTicket());
		json.put("hostcheck_result", puthostbind.getHostcheck());
		int count = puthostbind.getMac_hwaddr_count();
		List<String> listmachwaddr = puthostbind.getMac_hwaddr_list();
		JSONArray macaddrarray = new JSONArray();
		// Only the first count entries are sent; a count larger than the list makes get throw
		// before anything is written.
		for(int i = 0; i < count; i++) {
			macaddrarray.put(listmachwaddr.get(i));
		}
		json.put("hb_list", macaddrarray);
		int index = HelpClass.setJsonData(data, 8, json);
		// The body length excludes the header: JSON ending at index 60 gives 52.
		HelpClass.intToBytes(index - 8, data, 4);
		out.write(data, 0, index);
		out.flush();
		
		byte[] read = new byte[1024];
		HelpClass.readReply(in, read);
		String tag = Integer.toHexString(HelpClass.bytesToInt(read, 0));
		Log.d("Tag", tag);
		int len = HelpClass.bytesToInt(read, 4);
		Log.d("Len", String.valueOf(len));
		int value = HelpClass.bytesToInt(read, 8);
		puthostbind.setResult(value);
		Log.d("result", String.valueOf(value));

		if (value != 0) {
			if (null != out)
				out.close();
			if (null != in)
				in.close();
			if (null != socket)
				socket.close();
			return puthostbind;
		}
		if (null != out)
			out.close();
		if (null != in)
			in.close();
		if (null != socket)
			socket.close();
		return puthostbind;
	}
}
