/*
 * Performs a username login on a background thread. It opens a gateway socket for the given ip and
 * port, sends the LoginRequest through JsonLoginAction, and posts the LoginResponse to a Handler.
 * It also clears the static LoginActivity.hide flag when the response has no login time.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.secmobi.activity.LoginActivity;
import com.welvobex.sslvpn.development.action.JsonLoginAction;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.secure.sportal.gateway.GatewayLink;

import java.net.Socket;

public class LoginThread extends Thread{  
   private Handler handler;   
   private int flag_success;
   private int flag_fail;
   private String ip;
   private int port;
   private LoginRequest request;
   
   public LoginThread(Handler handler ,int flag_success,int flag_fail,String ip , int port , LoginRequest request){
       this.handler   = handler;
       this.flag_success= flag_success;
       this.flag_fail = flag_fail;
       this.ip = ip;
       this.port  = port;
       this.request = request;
   }
   public void run(){  
        Message msg = handler.obtainMessage();  
        	Socket socket = null;	
        	try{
        		socket = GatewayLink.createSocket(ip, port);	
        	}catch(Exception e){
        		e.printStackTrace();
            	msg.what = flag_fail;
        	} 						
 		// The failure code is set here whatever the connect outcome was, so the message defaults
 		// to failure with no payload until the login call returns.
 		msg.what = flag_fail;
        msg.obj = null;
        if(socket != null){
        	try{
        		LoginResponse loginResponse = new JsonLoginAction().msg_sac_login(socket,request,ip, port);	
        		// A response without a login time still counts as success. It only resets
        		// LoginActivity.hide to false before the response is posted.
        		if(loginResponse.getLogin_time() == null)
        			LoginActivity.hide = false;
        		msg.obj = loginResponse ;
        		
            	msg.what = flag_success;
        	}catch (Exception e) {
                e.printStackTrace();
            	msg.what = flag_fail;
        	}
        }
       
    	if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill LoginThread");
			return;
		}
        handler.sendMessage(msg);  
    }

}
