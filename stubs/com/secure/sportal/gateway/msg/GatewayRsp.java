// Stand-in for the vendor SDK class GatewayRsp: a gateway reply (result code, raw JSON, parsed payload).
package com.secure.sportal.gateway.msg;

import org.json.JSONObject;

public class GatewayRsp {
	/** 0 = ok, else the gateway's result code (-1 = gateway not reached). */
	public int errcode;
	public JSONObject json = new JSONObject();
	private Object data;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
