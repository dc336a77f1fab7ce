// Stand-in for the vendor SDK class GatewayBrokerSAC: QR-code login and web single sign-on,
// asked of the gateway as SAC messages with the tags below (the stand-in gateway answers them).
package com.secure.sportal.gateway;

import android.os.Handler;
import android.os.Looper;

import com.secure.comm.entry.SPMessageCallback;
import com.secure.sportal.entry.SPAuthQRCodeInfo;
import com.secure.sportal.entry.SPMsgRsp;
import com.secure.sportal.gateway.msg.GatewayRsp;

import org.json.JSONObject;

public class GatewayBrokerSAC {
	static final int TAG_QR_GET = 0x02000230;
	static final int TAG_QR_CHECK = 0x02000231;
	static final int TAG_WEB_SSO = 0x02000233;

	/** Asks for a new QR login; null when the gateway can't be reached. */
	public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeGet(String host, int port, int subAuthId, String extra) {
		return qrcode(host, port, TAG_QR_GET, subAuthId, "");
	}

	/** Polls a QR login: status 200 authorized (uid, token set), 405 waiting, other expired. */
	public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeCheck(String host, int port, int subAuthId, SPAuthQRCodeInfo info) {
		return qrcode(host, port, TAG_QR_CHECK, subAuthId, info == null ? "" : info.qrcode_data);
	}

	private static SPMsgRsp<SPAuthQRCodeInfo> qrcode(String host, int port, int tag, int subAuthId, String qrcodeData) {
		GatewayRsp rsp = null;
		try {
			JSONObject req = new JSONObject();
			req.put("SubAuthID", subAuthId);
			req.put("qrcode_data", qrcodeData);
			rsp = GatewayLink.exchange(host, port, tag, req);
		} catch (Exception e) {
		}
		if (rsp == null)
			return null;
		if (rsp.errcode != 0)
			return new SPMsgRsp<SPAuthQRCodeInfo>(rsp.errcode, "0x" + Integer.toHexString(rsp.errcode), null);
		SPAuthQRCodeInfo info = new SPAuthQRCodeInfo();
		info.qrcode_data = rsp.json.optString("qrcode_data");
		info.status = rsp.json.optInt("status");
		info.uid = rsp.json.optString("uid");
		info.token = rsp.json.optString("token");
		return new SPMsgRsp<SPAuthQRCodeInfo>(0, "", info);
	}

	/** Asks the gateway for a one-time SSO address of the service; cb gets (0, url) or (code, "") on the main thread. */
	public static void getWebSSOURL(final String host, final int port, final String ticket, final String user,
			final String password, final int serviceId, final SPMessageCallback cb) {
		new Thread() {
			public void run() {
				GatewayRsp rsp = null;
				try {
					JSONObject req = new JSONObject();
					req.put("ticket", ticket);
					req.put("username", user);
					req.put("password", password);
					req.put("svcid", serviceId);
					rsp = GatewayLink.exchange(host, port, TAG_WEB_SSO, req);
				} catch (Exception e) {
				}
				final int ret = rsp == null ? -1 : rsp.errcode;
				final String url = rsp == null ? "" : rsp.json.optString("url");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						cb.onMessageCallback(ret, url);
					}
				});
			}
		}.start();
	}
}
