/*
 * Runs one login request on a background thread over a socket the caller already opened, then
 * reports to a Handler. The message starts as the failure code with no payload. Only a login call
 * that returns without throwing switches it to the success code carrying the result, and an
 * interrupted thread posts nothing.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.action.JsonLoginAction;
import com.welvobex.sslvpn.development.model.LoginRequest;

import java.net.Socket;

public class CertificateLoginThread extends Thread{  
	private Handler handler;  
	
	private int flag_success;
	private int flag_fail;
	private Socket socket ;
	private LoginRequest loginRequest;
	String ip;
	int port;
	
	/**
	 * The two flag values are the message codes the caller's handler receives. ip and port go to
	 * the login call along with the socket.
	 */
	public CertificateLoginThread(Handler handler,int flag_success,int flag_fail,Socket socket,LoginRequest loginRequest,String ip,int port){
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.socket = socket ;
		this.loginRequest = loginRequest;
		this.ip =ip;
		this.port = port;
	}
	
	
    public void run(){  
        Message msg = handler.obtainMessage();  
        
        msg.what = flag_fail;
        msg.obj = null;
        if(socket != null){
        	try{
	        	msg.obj = new JsonLoginAction().msg_sac_login(socket, loginRequest, ip, port);
            	msg.what = flag_success;
        	}catch (Exception e) {
                e.printStackTrace();
            	msg.what = flag_fail;
        	}
        }
       
    	if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill CertificateLoginThread");
			return;
		}
        handler.sendMessage(msg);  
    }

}
