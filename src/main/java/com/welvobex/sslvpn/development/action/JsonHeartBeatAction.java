/*
 * Fills a HeartBeat result in one of two ways. The active method asks the native bridge and never
 * touches the socket. The older one sends the ticket as a framed JSON request, reads the gateway's
 * result code and closes the socket after that one exchange.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;

import com.welvobex.sslvpn.development.model.HeartBeat;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.secure.sportal.jni.SPLibBridge;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

public class JsonHeartBeatAction {

	public JsonHeartBeatAction() {
		super();
	}

    /**
     * The client argument is ignored; the result is whatever SPLibBridge.getWhoami() returns, and
     * the same HeartBeat instance is handed back.
     */
    public HeartBeat msgSacHeartBeat(Socket client, HeartBeat mHeart)
            throws SocketException, Exception {

        mHeart.setResult(SPLibBridge.getWhoami());

        return mHeart;
    }

	public HeartBeat msgSacHeartBeat_deprecated(Socket client,HeartBeat mHeart)throws SocketException, Exception {
		
		InputStream is = null;
		OutputStream os = null;

		mHeart.setResult(-1);	
		
		if ( client == null )
			return null;
	
		os = client.getOutputStream();
		is = client.getInputStream();
		
		byte[] bArray = new byte[1024];	//发送缓冲区
		HelpClass.intToBytes(MsgSacTag.HEART_BEAT, bArray, 0);
		// Placeholder length, replaced with nLen - 8 once the ticket JSON is written.
		HelpClass.intToBytes(0x04, bArray, 4);
		
		JSONObject object  = new JSONObject();
        object.put("ticket", mHeart.getStringTicket());

		int nLen = HelpClass.setJsonData(bArray, 8, object);
		HelpClass.intToBytes( nLen - 8, bArray, 4);
		
		os.write(bArray, 0, nLen);
		os.flush();
		
		
		byte[] bOut = new byte[1024*5];//接收缓冲区
		HelpClass.readReply(is, bOut);
		
		int tag = HelpClass.bytesToInt(bOut, 0);
		Log.d("Tag", Integer.toHexString(tag));
		
		int len = HelpClass.bytesToInt(bOut, 4);
		Log.d("Len", String.valueOf(len));
		
		// The result code is the int right after the 8-byte header; success and failure below end
		// the same way, closing the streams and socket and leaving the code in mHeart.
		int result = HelpClass.bytesToInt(bOut, 8);
		Log.d("result", String.valueOf(result));
		
		mHeart.setResult(result);
		if( result!=0 )
		{	//心跳失败
			if( os != null )
				os.close();
			if(is != null)
				is.close();
			if (client != null)
				client.close();	
			return mHeart;
		}
		
		if( os != null )
			os.close();
		if(is != null)
			is.close();
		if (client != null)
			client.close();
		return mHeart;
	}
}
