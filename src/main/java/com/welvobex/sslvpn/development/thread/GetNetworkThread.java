/*
 * Opens its own gateway socket with GatewayLink.createSocket, asks for the portal data over it,
 * and posts the result to a Handler. Success needs both a socket and a non-null portal reply. A
 * failed connect, a null reply or an exception each leave the failure code with a null payload.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.action.JsonGetPortalAction;
import com.secure.sportal.gateway.GatewayLink;

import java.net.Socket;

public class GetNetworkThread extends Thread {
	
	private Handler handler;
	
	private int flag_success;
	
	private int flag_fail;

	private String ip;
	
	private int port;
	
	/**
	 * GetNetworkThread传有参数的构造函数
	 * @param handler
	 * @param flag_success
	 * @param flag_fail
	 */
	public GetNetworkThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port) {
		this.handler   = handler;
		this.flag_success= flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
	}
	
	@Override
	public void run() {			
		Log.d("sslvpnlog", "GetNetworkThread is run!");
		Message msg = handler.obtainMessage();  
		msg.what = flag_fail;
		msg.obj = null;
		Socket socket = null;
		try {
			socket = GatewayLink.createSocket(ip, port);
			
		} catch(Exception e) {
			e.printStackTrace();
			msg.what = flag_fail;
		}

		if(socket != null){
			try{
				// A null reply is treated as failure here rather than being passed on as a success
				// payload.
				Object portal = new JsonGetPortalAction().msg_sac_get_portal(socket, ip, port);			
        		if(portal != null){
        			msg.obj = portal ;
        			msg.what = flag_success;
        		}else{
        			msg.what = flag_fail;
        		}
			}catch(Exception e){
				e.printStackTrace();
				msg.what = flag_fail;
			}
		}
		// When the thread is interrupted, the finished result is dropped and no message is sent.
		if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill GetNetworkThread!");
			return;
		}
		handler.sendMessage(msg);  
		Log.d("sslvpnlog", "GetNetworkThread is over!");
	}
	
}
