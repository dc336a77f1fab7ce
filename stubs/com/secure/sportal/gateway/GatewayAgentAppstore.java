// Stand-in for the vendor SDK class GatewayAgentAppstore: the gateway's app store (app list and
// per-user comments), asked as SAC messages with the tags below. Icons are handed out through the
// SDK's local relay (SPHttpClient.getProxyUrl), which reads them from the self-signed gateway.
package com.secure.sportal.gateway;

import com.secure.comm.net.SPHttpClient;
import com.secure.sportal.entry.SPAppCommentInfo;
import com.secure.sportal.entry.SPAppInfo;
import com.secure.sportal.gateway.msg.GatewayRsp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayAgentAppstore {
	static final int TAG_APP_LIST = 0x02000240;
	static final int TAG_APP_COMMENT = 0x02000241;

	/** getData() is a List<SPAppInfo> when errcode is 0, else null. */
	public static GatewayRsp queryAppList(String host, int port, String sni, String ticket, String extra) throws Exception {
		JSONObject req = new JSONObject();
		req.put("ticket", ticket);
		GatewayRsp rsp = GatewayLink.exchange(host, port, TAG_APP_LIST, req);
		if (rsp == null) {
			rsp = new GatewayRsp();
			rsp.errcode = -1;
		}
		JSONArray apps = rsp.json.optJSONArray("apps");
		if (rsp.errcode != 0 || apps == null)
			return rsp;
		List<SPAppInfo> list = new ArrayList<SPAppInfo>();
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.getJSONObject(i);
			SPAppInfo app = new SPAppInfo();
			app.pkgname = a.optString("pkgname");
			app.title = a.optString("title");
			app.version = a.optString("version");
			app.mtime = a.optLong("mtime");
			app.comment = a.optString("comment");
			app.filesize = a.optLong("filesize");
			app.iconfile = SPHttpClient.getProxyUrl(a.optString("iconfile"));
			app.appfile = a.optString("appfile");
			app.downloads = a.optInt("downloads");
			app.pubtime = a.optString("pubtime");
			JSONArray launchers = a.optJSONArray("launchers");
			for (int j = 0; launchers != null && j < launchers.length(); j++) {
				SPAppInfo.Launcher l = new SPAppInfo.Launcher();
				l.label = launchers.getJSONObject(j).optString("label");
				l.clsname = launchers.getJSONObject(j).optString("clsname");
				app.launchers.add(l);
			}
			list.add(app);
		}
		rsp.setData(list);
		return rsp;
	}

	/** Reads (msg "" and 0 stars) or posts the user's comment; getData() is an SPAppCommentInfo. Null when unreachable. */
	public static GatewayRsp comment(String host, int port, String sni, String ticket, int appid, int userId,
			String title, String userName, String msg, int stars) {
		GatewayRsp rsp = null;
		try {
			JSONObject req = new JSONObject();
			req.put("ticket", ticket);
			req.put("appid", appid);
			req.put("userid", userId);
			req.put("title", title);
			req.put("username", userName);
			req.put("msg", msg);
			req.put("stars", stars);
			rsp = GatewayLink.exchange(host, port, TAG_APP_COMMENT, req);
		} catch (Exception e) {
		}
		if (rsp != null && rsp.errcode == 0) {
			SPAppCommentInfo info = new SPAppCommentInfo();
			info.appid = rsp.json.optInt("appid");
			info.msg = rsp.json.optString("msg");
			info.stars = rsp.json.optInt("stars");
			rsp.setData(info);
		}
		return rsp;
	}
}
