/*
 * Asks UpdateManager whether a newer version is available for the given gateway ip and port, off
 * the main thread, and posts the returned map to a Handler.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.tool.MessageFlag;

import java.util.Map;

public class UpdateSoftThread extends Thread{
	private Handler handler;
	private Context context;
	private String ip;
	private String port;

	public UpdateSoftThread(Context context, Handler handler, String ip, String port){
		this.handler = handler;
		this.ip = ip;
		this.context = context;
		this.port = port;
	}
	
	public void run() {			
		Map<String, Object> isNeedUpdate = UpdateManager.isNeedUpdate(context, null, ip, port);
		Message msg = handler.obtainMessage();  
		// The code is always UPDATE_SOFT_YES. Whether an update is actually needed is carried only
		// in the map in the payload.
		msg.what = MessageFlag.UPDATE_SOFT_YES;

		msg.obj = isNeedUpdate; 
		Log.d("sslvpnlog", "send message UPDATE_SOFT_YES!");
		handler.sendMessage(msg);
	}
}
