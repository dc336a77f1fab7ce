/*
 * Deletes a service on the gateway by sending its ticket, id and name as a JSON body after an
 * 8-byte binary header, and stores the gateway's result code in the DeleteService passed in.
 * Unlike the other requests here, the ticket travels inside the JSON, not as raw bytes. The reply
 * is not parsed beyond its result code. Streams and socket are closed after the reply is read,
 * whatever the result.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.DeleteService;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

public class JsonDeleteServiceAction {

	public DeleteService msgSacDeleteService(Socket s, DeleteService ds)
			throws SocketException, Exception {
		// The result is preset to -1, so it still reads -1 if the socket is null or an exception
		// is thrown before the reply is parsed.
		ds.setResult(-1);
		if (s == null) {
			return null;
		}
		OutputStream out = s.getOutputStream();
		InputStream in = s.getInputStream();
		byte[] request = new byte[1024];
		int len = 0;
		HelpClass.intToBytes(MsgSacTag.DELETE_SERVICE, request,
				len);
		Log.d("Tag", Integer.toHexString(33554947));
		len += 4;
		// The 4 is only a placeholder; the real length overwrites it once the JSON has been
		// appended.
		HelpClass.intToBytes(4, request, len);
		len += 4;
		JSONObject js = new JSONObject();
		js.put("ticket", ds.getStringTicket());
		js.put("id", ds.getServiceid());
		js.put("name", ds.getService_name());
		len = HelpClass.setJsonData(request, len, js);
		HelpClass.intToBytes(len - 8, request, 4);
		out.write(request, 0, len);
		out.flush();
		byte[] response = new byte[1024];
		HelpClass.readReply(in, response);
		Log.d("Tag", Integer.toHexString(HelpClass.bytesToInt(response, 0)));
		Log.d("Len", String.valueOf(HelpClass.bytesToInt(response, 4)));
		// The result code is read at offset 8, straight after the tag and length words.
		int result = HelpClass.bytesToInt(response, 8);
		Log.d("result", String.valueOf(result));
		ds.setResult(result);
		if (out != null) {
			out.close();
		}
		if (in != null) {
			in.close();
		}
		if (s != null) {
			s.close();
		}
		return ds;

	}
}
