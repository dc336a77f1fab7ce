/*
 * Submits an SMS validation request to the gateway from a background thread: it gets a fresh
 * socket from GatewayLink.createSocket, calls JsonSmsValidationAction.msgSacSmsValidation, then
 * sends a Handler message. Success carries the action's return value. A failed connect or any
 * exception yields the failure code with no payload.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.action.JsonSmsValidationAction;
import com.welvobex.sslvpn.development.model.SmsValidation;
import com.secure.sportal.gateway.GatewayLink;

import java.net.Socket;

public class SmsValidationThread extends Thread {
	
	private Handler handler;
	
	private int flag_success;
	
	private int flag_fail;

	private String ip;
	
	private int port;
	
	private SmsValidation smsValidation;
	
	/**
	 * SmsValidationThread传有参数的构造函数
	 * @param handler
	 * @param flag_success
	 * @param flag_fail
	 */
	public SmsValidationThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port, SmsValidation smsValidation) {
		this.handler   = handler;
		this.flag_success= flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
		this.smsValidation = smsValidation;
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
		}

		// These assignments override whatever the catch above set, making failure with a null
		// payload the default for every path that does not reach the success line.
		msg.what = flag_fail;
		msg.obj = null;
		if(socket != null){
			try{
        		msg.obj = new JsonSmsValidationAction().msgSacSmsValidation(socket, smsValidation);
            	msg.what = flag_success;
			}catch(Exception e){
				e.printStackTrace();
				msg.what = flag_fail;
			}
		}
        // If the thread is interrupted, nothing is posted, so the handler never hears of this
        // attempt.
        if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill SmsValidationThread");
			return;
		}
		handler.sendMessage(msg);  
	}
	
}
