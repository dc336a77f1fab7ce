/*
 * Sends a password-change request in a binary layout and stores the server's result code in the
 * given UpdatePassword object. The frame is an 8-byte header (tag, body length), then the raw
 * ticket bytes, user name, user type, auth server id, old password and new password. The variable
 * pos tracks the write offset through this layout. The reply's int at offset 8 becomes the result,
 * and the streams and socket are closed before either return.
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

public class UpdatePasswordAction {

	static final String TAG = "UpdatePasswordActionLog";

	/**
	 *  更新密码
	 * @param tcp_client
	 * @param updatePassword
	 * @return
	 * @throws SocketException
	 * @throws Exception
	 */
	public UpdatePassword MSG_SAC_UPDATE_PASSWORD(Socket tcp_client, UpdatePassword updatePassword) throws SocketException, Exception{
		// The result is set to -1 before the null check, so even a null return leaves -1 in the
		// caller's object.
		updatePassword.setResult(-1);
		if(null==tcp_client){
			return null;
		}
		int pos = 0;
		OutputStream out = tcp_client.getOutputStream();
        InputStream in = tcp_client.getInputStream();
        byte[] buf = new byte[1024];
        HelpClass.intToBytes(MsgSacTag.UPDATE_PASSWD, buf, 0);
        HelpClass.intToBytes(4, buf, 4);
		
   		// The pos += 8 inside the call moves pos to 8, so the ticket lands right after the header;
   		// exactly TICKETLEN bytes are copied, so getTicket must supply at least that many.
   		System.arraycopy(updatePassword.getTicket(), 0, buf, pos+=8, MsgSacTag.TICKETLEN);	
   		// The return value of setStringData is used as the next write offset.
   		pos = HelpClass.setStringData(buf, pos+=MsgSacTag.TICKETLEN, updatePassword.getUserName());	//设置buf字符串值
   		// Two 4-byte ints follow the name: if the name ends at 60, userType fills 60–63, the auth
   		// server id fills 64–67 and the old password starts at 68.
   		HelpClass.intToBytes(updatePassword.getUserType(), buf, pos);				//设置buf整型值
   		HelpClass.intToBytes(updatePassword.getAuthser_id(), buf, pos+=4);
   		pos = HelpClass.setStringData(buf, pos+=4, updatePassword.getPassword_old());//修改前密码
   		pos = HelpClass.setStringData(buf, pos, updatePassword.getPassword_new());	//修改后密码
   		
        // The header length excludes the 8 header bytes themselves.
        HelpClass.intToBytes(pos - 8, buf, 4);
        out.write(buf, 0, pos);//发送数据
        out.flush();
        
        buf = new byte[1024];
        HelpClass.readReply(in, buf);
        Log.d(TAG, "Tag="+Integer.toHexString(HelpClass.bytesToInt(buf, 0)));
        Log.d(TAG, "Len="+String.valueOf(HelpClass.bytesToInt(buf, 4)));
        int  result = HelpClass.bytesToInt(buf, 8);
        updatePassword.setResult(result);
        Log.d(TAG, "result="+String.valueOf(result));
        
        // Both branches close the same streams and return the same object; only the stored result
        // differs.
        if( result != 0 ){
        	if(null!=out)
            out.close();
        if(null!=in)
            in.close();
        if(null!=tcp_client)
        	tcp_client.close();
        return updatePassword;
        }
        
        if(null!=out)
            out.close();
        if(null!=in)
            in.close();
        if(null!=tcp_client)
        	tcp_client.close();
        return updatePassword;
	}
	
}
