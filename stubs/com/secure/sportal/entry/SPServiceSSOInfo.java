// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Single sign-on settings of one service ("sso_list" of the user data). */
public class SPServiceSSOInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int ssoid;
	public int svcid;
	/** 4 = web proxy submit, 5 = JavaScript inject. */
	public int type;
	/** Account source: 1, 2, 6 = login account, 4 = sub-account, 5 = sub-account name only. */
	public String source;
	public String domain;
	public String url;
	public String username;
	public String password;
	public String submit;

	public static List<SPServiceSSOInfo> parseList(JSONArray array) {
		List<SPServiceSSOInfo> list = new ArrayList<SPServiceSSOInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null) continue;
			SPServiceSSOInfo info = new SPServiceSSOInfo();
			info.ssoid = obj.optInt("ssoid");
			info.svcid = obj.optInt("svcid");
			info.type = obj.optInt("type");
			info.source = obj.optString("source", "0");
			info.domain = obj.optString("domain", "");
			info.url = obj.optString("url", "");
			info.username = obj.optString("username", "");
			info.password = obj.optString("password", "");
			info.submit = obj.optString("submit", "");
			list.add(info);
		}
		return list;
	}
}
