// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A single sign-on sub-account ("subaccount_list" of the user data). */
public class SPServiceSSOSubInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int ssoid;
	public String account;
	public String password;

	public static List<SPServiceSSOSubInfo> parseList(JSONArray array) {
		List<SPServiceSSOSubInfo> list = new ArrayList<SPServiceSSOSubInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null) continue;
			SPServiceSSOSubInfo info = new SPServiceSSOSubInfo();
			info.ssoid = obj.optInt("ssoid");
			info.account = obj.optString("account", "");
			info.password = obj.optString("password", "");
			list.add(info);
		}
		return list;
	}
}
