// Stand-in for the vendor SDK class GatewayReq: a named gateway request with the session ticket.
package com.secure.sportal.gateway.msg;

public class GatewayReq {
	public final String cmd;
	public String ticket_str;

	public GatewayReq(String cmd) {
		this.cmd = cmd;
	}
}
