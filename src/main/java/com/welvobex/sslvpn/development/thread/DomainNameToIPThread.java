/*
 * Resolves a host name to an address string on a background thread and sends it to a Handler.
 * InetAddress.getByName does the lookup, and its getHostAddress text becomes the payload with the
 * success code.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.InetAddress;

public class DomainNameToIPThread extends Thread {

	private Handler handler;
	
	private int flag_success;
	
	private int flag_fail;
	
	private String domainName;
	
	/**
	 * DomainNameToIPThread传有参数的构造函数
	 * @param handler
	 * @param flag_success
	 * @param flag_fail
	 * @param domainName
	 */
	public DomainNameToIPThread(Handler handler, int flag_success, int flag_fail,
			String domainName) {
		this.handler   = handler;
		this.flag_success= flag_success;
		this.flag_fail = flag_fail;
		this.domainName = domainName;
	}
	
	@Override
	public void run() {			
		Log.d("sslvpnlog", "DomainNameToIPThread is run!");
		Message msg = handler.obtainMessage();  
		msg.what = flag_fail;
		msg.obj = null;
		// A null name skips the lookup and reports failure. An unresolvable name throws and also
		// reports failure with a null payload, with nothing printed.
		if(domainName != null){
			try {
				msg.obj = InetAddress.getByName(domainName).getHostAddress();
				msg.what = flag_success;
			} catch(Exception e) {
				msg.what = flag_fail;
			}
		}
		if(isInterrupted()) {
			Log.d("sslvpnlog", "user kill DomainNameToIPThread!");
			return;
		}
		handler.sendMessage(msg);  
		Log.d("sslvpnlog", "DomainNameToIPThread is over!");
	}

}
