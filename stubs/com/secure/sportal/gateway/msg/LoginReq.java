// Stand-in for the vendor SDK class LoginReq: the device description sent with a login.
package com.secure.sportal.gateway.msg;

import android.content.Context;

import com.secure.comm.utils.SPDeviceUtil;

import org.json.JSONObject;

public class LoginReq {
	public static JSONObject devInfo(Context context, Object extra) {
		return new JSONObject(SPDeviceUtil.getDeviceInfo(context));
	}
}
