/*
 * Sends a secondary authentication request over a socket the caller supplies and reports the
 * outcome to a Handler from a background thread. The reply object becomes the payload with the
 * success code. A null socket or any exception leaves the failure code with a null payload.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.action.JsonSubAuthAction;
import com.welvobex.sslvpn.development.model.SubAuth;

import java.net.Socket;

public class CertificateSubLoginThread extends Thread {

	private Handler handler;
	
	private int flag_success;
	private int flag_fail;
	
	private Socket socket;
	
	//请求Json
	private SubAuth subAuth;
	
	String ip;
	int port;
	
	public CertificateSubLoginThread(Handler handler, int flag_success, int flag_fail, Socket socket, SubAuth subAuth, String ip, int port){
		this.handler   = handler;
		this.flag_success= flag_success;
		this.flag_fail = flag_fail;
		
		this.socket    = socket ; 
		
		this.subAuth   = subAuth;
		
		this.ip = ip;
		this.port = port;
	}
	
	
	@Override
	public void run() {
		
		Message msg = handler.obtainMessage();  
        msg.what = flag_fail;
        msg.obj = null;
        
        if(socket != null){
        	try{
	        	msg.obj = new JsonSubAuthAction().msgSacSubAuth(socket, subAuth);
            	msg.what = flag_success;
        	}catch (Exception e) {
                e.printStackTrace();
            	msg.what = flag_fail;
        	}
        }
       
    	// The interrupt check runs only after the request returns, so interrupting does not cancel
    	// the exchange in progress; it only suppresses the message.
    	if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill CertificateLoginThread");
			return;
		}
        handler.sendMessage(msg);  
		
	}

}
