/*
 * Asks the gateway for the status of several certificate licenses in one exchange and returns them
 * as a UserCertLicenseStatusInfo. The request frame carries a 4-byte tag, a length filled in
 * afterwards, a zero-filled ticket, the license count and then each license string. The reply
 * holds a result code. On success a count follows, then license/status pairs, which become a list
 * of maps. The socket is closed before returning, on a failure reply as well as on success.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.UserCertLicenseStatusInfo;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.welvobex.sslvpn.development.tool.HelpData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadAllUserCertStatus {
	
	final static String TAG = "DownloadAllUserCertStatus";

	private byte[] nullTicket = new byte[MsgSacTag.TICKETLEN];

	public UserCertLicenseStatusInfo userCertDownload(Socket s,String[] licenseArray)
			throws SocketException, Exception {
		UserCertLicenseStatusInfo ucli = new UserCertLicenseStatusInfo();
		// A null socket returns null, not the info object created above, so callers must check for
		// null as well as the result code.
		if (s == null) {
			return null;
		}
		OutputStream out = s.getOutputStream();
		InputStream in = s.getInputStream();
		byte[] request = new byte[5120];
		int len = 0;
		HelpClass.intToBytes(MsgSacTag.DOWNLOAD_USER_CERT_STATUS,
				request, len);
		len += 4;
		HelpClass.intToBytes(0, request, len);
		len += 4;
		System.arraycopy(this.nullTicket, 0, request, len, MsgSacTag.TICKETLEN);
		len += MsgSacTag.TICKETLEN;
		// The count comes before the strings. licenseArray must be non-null; an empty array sends
		// a count of 0 and no strings.
		HelpClass.intToBytes(licenseArray.length, request, len);
		Log.d(TAG,"send licenseArray size = "+licenseArray.length);
		len += 4;
		for(int i=0;i<licenseArray.length;i++){
			len = HelpClass.setStringData(request, len, licenseArray[i]);
			Log.d(TAG,"send license = "+licenseArray[i]);
		}
		
		

		// The stored length excludes the 8-byte header, so a 60-byte frame stores 52.
		HelpClass.intToBytes(len - 8, request, 4);
		out.write(request, 0, len);
		out.flush();
		// This reply buffer is larger than the 1024 bytes the single-certificate requests use,
		// because it holds one entry per license.
		byte[] response = new byte[10240];
		HelpClass.readReply(in, response);
		int offset = 0;
		Log.d(TAG, "Tag:" + Integer.toHexString(HelpClass.bytesToInt(response, offset)));
		offset += 4;
		Log.d(TAG, "Len:" + String.valueOf(HelpClass.bytesToInt(response, offset)));
		offset += 4;
		int result = HelpClass.bytesToInt(response, offset);
		Log.d(TAG, "result:" + String.valueOf(result));
		ucli.setResult(result);
		if(result != 0) {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (s != null) {
				s.close();
			}
			return ucli;
		}
		offset += 4;
		// On success the entry count sits at offset 12 and the entries start at 16.
		int arrayListSize = HelpClass.bytesToInt(response, offset);
		Log.d(TAG,"return licenseArray size = "+arrayListSize);
		offset += 4;
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		// Each entry is a string followed by a 4-byte status. With two entries the loop reads
		// string, int, string, int and produces two maps keyed license and licenseStatus.
		for(int i=0;i<arrayListSize;i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			HelpData hd = HelpClass.getStringData(response, offset);
			item.put("license", hd.getInfo());
			Log.d(TAG,"return license= "+hd.getInfo());
			offset = hd.getOffset();
			int status = HelpClass.bytesToInt(response, offset);
			Log.d(TAG,"return license status= "+status);
			item.put("licenseStatus", status);
			arrayList.add(item);
			offset += 4;
		}
		ucli.setArrayList(arrayList);
		if (out != null) {
			out.close();
		}
		if (in != null) {
			in.close();
		}
		if (s != null) {
			s.close();
		}
		return ucli;
	}
}
