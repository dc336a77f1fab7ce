// Stand-in for the vendor SDK class GatewayBroker: sends a named request to the gateway as a SAC
// message. Only the heartbeat ("sac_heartbeat", SAC tag 0x0200020A with {"ticket"}) is known.
package com.secure.sportal.gateway;

import com.secure.sportal.gateway.msg.GatewayReq;
import com.secure.sportal.gateway.msg.GatewayRsp;

import org.json.JSONObject;

public class GatewayBroker {
	static final int TAG_HEARTBEAT = 0x0200020A;

	/** Never null: errcode -1 when the gateway can't be reached or the command is unknown. */
	public static GatewayRsp request(GatewayReq req, String host, int port, String sni) {
		GatewayRsp rsp = null;
		if ("sac_heartbeat".equals(req.cmd)) {
			JSONObject json = new JSONObject();
			try {
				json.put("ticket", req.ticket_str);
			} catch (Exception e) {
			}
			rsp = GatewayLink.exchange(host, port, TAG_HEARTBEAT, json);
		}
		if (rsp == null) {
			rsp = new GatewayRsp();
			rsp.errcode = -1;
		}
		return rsp;
	}
}
