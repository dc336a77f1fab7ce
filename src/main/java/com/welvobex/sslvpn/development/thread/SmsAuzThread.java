package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;

import com.welvobex.sslvpn.development.action.SmsAuzAction;
import com.welvobex.sslvpn.development.tool.MessageFlag;
import com.welvobex.sslvpn.development.tool.UserData;
import com.secure.sportal.gateway.GatewayLink;

import java.net.Socket;

/**
 * Administrator approval after login: flag 531 sends the approval request, any other flag asks
 * for the approval result. The success flag is sent only when the gateway answers 0.
 */
public class SmsAuzThread extends Thread {
	private Handler handler;

	private int flag_success;

	private int flag_fail;

	private UserData userData;

	public SmsAuzThread(Handler handler, int flag_success, int flag_fail, UserData userData) {
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.userData = userData;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		try {
			Socket socket = GatewayLink.createSocket(userData.getIp(), userData.getPort());
			String ticket = userData.getLoginResponse().getStringTicket();
			int result = flag_success == MessageFlag.SMS_AUZ_SEND_SUCCESS ? SmsAuzAction.sendSmsAuzMsg(socket, ticket)
					: SmsAuzAction.getSmsAuzValidation(socket, ticket);
			if (result == 0) {
				msg.what = flag_success;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendMessage(msg);
	}
}
