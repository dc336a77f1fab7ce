/*
 * Changes the user's password on the gateway from a background thread and posts the outcome to a
 * Handler. It opens a fresh socket, then picks one of two protocol actions based on the static
 * UpdateManager.sealMask flag: UpdatePasswordAction when the flag is set, JsonUpdatePasswordAction
 * otherwise. Both return an UpdatePassword that becomes the success payload.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.action.JsonUpdatePasswordAction;
import com.welvobex.sslvpn.development.action.UpdatePasswordAction;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.secure.sportal.gateway.GatewayLink;

import java.net.Socket;

public class UpdatePasswordThread extends Thread {
	
	private Handler handler;
	
	private int flag_success;
	
	private int flag_fail;

	private String ip;
	
	private int port;
	
	private UpdatePassword updatePassword;
	
	/**
	 * UpdatePasswordThread传有参数的构造函数
	 * @param handler
	 * @param flag_success
	 * @param flag_fail
	 */
	public UpdatePasswordThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port, UpdatePassword updatePassword) {
		this.handler   = handler;
		this.flag_success= flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
		this.updatePassword = updatePassword;
	}
	
	@Override
	public void run() {			
		Message msg = handler.obtainMessage();
		Socket socket = null;
		try {
			socket = GatewayLink.createSocket(ip, port);
		} catch(Exception e) {
			e.printStackTrace();
			msg.what = flag_fail;
			msg.obj = null;
		}

		// Failure with a null payload is the default for every path that does not reach the
		// success assignment.
		msg.what = flag_fail;
		msg.obj = null;
		if(socket != null){
			try{
				UpdatePassword msgUpdate = null;
				// sealMask is read at this point in each run, and the log line that follows
				// records which of the two paths was taken.
				if(UpdateManager.sealMask){
					msgUpdate = new UpdatePasswordAction().MSG_SAC_UPDATE_PASSWORD(socket, updatePassword);
		        	Log.i("changePasswd","change passwd for seal!");
				}else{
					msgUpdate = new JsonUpdatePasswordAction().msgSacUpdatePassword(socket, updatePassword);
		        	Log.i("changePasswd","change passwd for darwin!");
				}
        		msg.obj = msgUpdate;
            	msg.what = flag_success;
			}catch(Exception e){
				e.printStackTrace();
				msg.what = flag_fail;
				msg.obj = null;
			}
		}
        if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill UpdatePasswordThread");
			return;
		}
		handler.sendMessage(msg);  
	}
	
}
