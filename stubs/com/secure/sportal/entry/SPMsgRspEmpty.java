// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import org.json.JSONObject;

/** A reply without typed payload: the raw JSON result (with "_errcode"). */
public class SPMsgRspEmpty extends SPMsgRsp<Object> {
	public JSONObject json = new JSONObject();
}
