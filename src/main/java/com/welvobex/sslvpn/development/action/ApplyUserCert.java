/*
 * Sends one certificate application to the gateway over an open socket and records the reply in
 * the UserCertApplyInfo it was given. The request is a binary frame in a 5120-byte buffer: a
 * 4-byte tag, a 4-byte length filled in once the body is known, a zero-filled ticket, nine strings
 * and a 4-byte day count. The result code in the reply decides whether a license string follows.
 * On both outcomes the streams and socket are closed, so each socket serves one request.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.UserCertApplyInfo;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.welvobex.sslvpn.development.tool.HelpData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class ApplyUserCert {

	final static String TAG = "ApplyUserCertLog";
	/**
	 * Zero-filled buffer copied into the ticket position of every request; nothing writes to it.
	 */
	private byte[] nullTicket = new byte[MsgSacTag.TICKETLEN];

	public UserCertApplyInfo userCertApply(Socket s, UserCertApplyInfo uca)
			throws SocketException, Exception {
		if (s == null) {
			return null;
		}
		OutputStream out = s.getOutputStream();
		InputStream in = s.getInputStream();
		byte[] request = new byte[5120];
		int len = 0;
		HelpClass.intToBytes(MsgSacTag.APPLY_USER_CERT, request, len);
		len += 4;
		HelpClass.intToBytes(0, request, len);
		len += 4;
		System.arraycopy(this.nullTicket, 0, request, len, MsgSacTag.TICKETLEN);
		len += MsgSacTag.TICKETLEN;
		// Each setStringData call writes one field at len and returns the offset just past it, so
		// the field order on the wire is exactly this sequence.
		len = HelpClass.setStringData(request, len, uca.getCountries());
		len = HelpClass.setStringData(request, len, uca.getProvinces());
		len = HelpClass.setStringData(request, len, uca.getCity());
		len = HelpClass.setStringData(request, len, uca.getCompany());
		len = HelpClass.setStringData(request, len, uca.getDepartment());
		len = HelpClass.setStringData(request, len, uca.getName());
		len = HelpClass.setStringData(request, len, uca.getEmail());
		len = HelpClass.setStringData(request, len, uca.getPasswd());
		len = HelpClass.setStringData(request, len, uca.getData());
		HelpClass.intToBytes(uca.getDays(), request, len);
		len += 4;
		// Fills the length slot with the size after the 8-byte tag-and-length header, so a
		// 120-byte frame stores 112.
		HelpClass.intToBytes(len - 8, request, 4);
		out.write(request, 0, len);
		out.flush();
		byte[] response = new byte[1024];
		HelpClass.readReply(in, response);
		int offset = 0;
		Log.d(TAG, "Tag:" + Integer.toHexString(HelpClass.bytesToInt(response, offset)));
		offset += 4;
		Log.d(TAG, "Len:" + String.valueOf(HelpClass.bytesToInt(response, offset)));
		offset += 4;
		// The reply mirrors the header: tag at 0, length at 4, result code at 8.
		int result = HelpClass.bytesToInt(response, offset);
		Log.d(TAG, "result:" + String.valueOf(result));
		uca.setResult(result);
		if (result != 0) {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (s != null) {
				s.close();
			}
			return uca;
		}
		offset += 4;
		// On success the license string starts right after the result word, at offset 12.
		HelpData hd = HelpClass.getStringData(response, offset);
		uca.setCertLicense(hd.getInfo());
		offset = hd.getOffset();
		if (out != null) {
			out.close();
		}
		if (in != null) {
			in.close();
		}
		if (s != null) {
			s.close();
		}
		return uca;
	}
}
