/*
 * Requests the certificate belonging to one license and records the reply in the
 * UserCertDownloadInfo passed in. The request has the same header as the other binary requests
 * here: a tag, a length filled in afterwards and a zero-filled ticket. A single string, the
 * license, follows. A non-zero result returns with only the result set. Otherwise two strings
 * follow and are stored as the GBK certificate path and the certificate path. The socket and its
 * streams are closed before either return.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.UserCertDownloadInfo;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.welvobex.sslvpn.development.tool.HelpData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class DownloadUserCert {
	final static String  TAG="DownloadUserCertLog";
	private byte[] nullTicket = new byte[MsgSacTag.TICKETLEN];
	public UserCertDownloadInfo userCertDownload(Socket s,UserCertDownloadInfo ucd) throws SocketException, Exception {
		if(s==null){
			return null;
		}
		OutputStream out=s.getOutputStream();
		InputStream in=s.getInputStream();
		byte[] request=new byte[5120];
		int len = 0;
		HelpClass.intToBytes(MsgSacTag.DOWNLOAD_USER_CERT, request, len);//标签
		len += 4;
		HelpClass.intToBytes(0, request, len);//长度	//占位
		len += 4;
		System.arraycopy(this.nullTicket, 0, request, len, MsgSacTag.TICKETLEN);//ticket//nullticket
		len += MsgSacTag.TICKETLEN;
		len = HelpClass.setStringData(request, len, ucd.getCertLicense());
		// The stored value excludes the 8-byte header, so a 70-byte frame stores 62.
		HelpClass.intToBytes(len-8, request, 4);//长度
		out.write(request,0,len);
		out.flush();
		byte[] response=new byte[1024];
		int result=0;
		HelpClass.readReply(in, response);
		int offset=0;
		Log.d(TAG, "Tag:"+Integer.toHexString(HelpClass.bytesToInt(response, offset)));
		offset+=4;
		Log.d(TAG, "Len:"+String.valueOf(HelpClass.bytesToInt(response, offset)));
		offset+=4;
		result=HelpClass.bytesToInt(response, offset);
		Log.d(TAG, "result:"+String.valueOf(result));
		ucd.setResult(result);
		if(result!=0){
			if(out!=null){
				out.close();
			}
			if(in!=null){
				in.close();
			}
			if(s!=null){
				s.close();
			}	
			return ucd;
		}
		// Skipping the result word puts the first reply string at offset 12. Each getStringData
		// call returns the offset after its string, which is where the next string starts.
		offset+=4;
		HelpData hd=HelpClass.getStringData(response, offset);
		ucd.setGBKCertPath(hd.getInfo());
		offset = hd.getOffset();
		HelpData hd1=HelpClass.getStringData(response, offset);
		ucd.setCertPath(hd1.getInfo());
		offset = hd1.getOffset();
		if(out!=null){
			out.close();
		}
		if(in!=null){
			in.close();
		}
		if(s!=null){
			s.close();
		}	
		return ucd;
	}	
}
