/*
 * Builds a list of entries from LoginInfoDB and hands the tapped one back as the activity result.
 * onCreate reads the "type" extra into serverMode, fills items either from the saved hosts or from
 * each auth server of the passed portal, and binds items to a two-line list. A tap calls pick,
 * which rebuilds the result from the same items entry. The list position equals the index in items
 * because rows are only appended, in order, through addItem. serverMode and items are the only
 * state shared between onCreate and pick.
 */
package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.CredentialType;
import com.welvobex.sslvpn.development.tool.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Picker with two modes. Extra type="server" (address screen, request 5): the saved gateways;
 * returns ip, port (String), auto_connet and save_gateway (int). Otherwise (login screen,
 * request 6, bundle portal + userData): the portal's auth methods with the login saved for each;
 * returns loginInfo, server and mSelAuthServerId (list position).
 */
public class HistoryActivity extends Activity {

	/**
	 * Each row map holds "title" and "detail" for display, plus the "info" LoginInfo and "server"
	 * AuthServer that pick reads back. In server mode the server entry is always null.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private boolean serverMode = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		// Any value other than exactly "server", including a missing extra, selects the
		// auth-method mode.
		serverMode = "server".equals(getIntent().getStringExtra("type"));
		((TextView) findViewById(R.id.history_title)).setText(serverMode ? R.string.scr_history_gateways : R.string.scr_history_auth);
		findViewById(R.id.history_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing here sets no result, so the caller gets RESULT_CANCELED with no data.
				finish();
			}
		});

		LoginInfoDB db = LoginInfoDB.getInstance(this);
		if (serverMode) {
			// The LinkedHashSet drops repeated hosts but keeps the order findHost returned them
			// in, so each host gets one row.
			for (String host : new LinkedHashSet<String>(db.findHost(1))) {
				LoginInfo info = db.findByHost(host);
				if (info != null) {
					addItem(host.substring(host.indexOf('@') + 1), ":" + info.getPort(), info, null);
				}
			}
		} else {
			Bundle bundle = getIntent().getExtras();
			GetPortal portal = (GetPortal) bundle.getSerializable("portal");
			// userData is dereferenced inside the loop, so it must be in the bundle whenever the
			// portal lists at least one auth server.
			UserData userData = (UserData) bundle.getSerializable("userData");
			// A null portal or a null auth list adds no rows, and the history_empty view is shown
			// instead of the list.
			for (int i = 0; portal != null && portal.getAuthsvr_list() != null && i < portal.getAuthsvr_list().size(); i++) {
				AuthServer server = portal.getAuthsvr_list().get(i);
				LoginInfo info = db.findByField(GlobalApp.alias_ip, userData.getPort(), server.getSubName(),
						server.getSubType(), null, CredentialType.chooseType(server));
				// detail becomes "" when no saved login matches or its username is empty, so the
				// method still gets a row with a blank second line.
				String user = (info == null || TextUtils.isEmpty(info.getUsername())) ? "" : info.getUsername();
				addItem(server.getName(), user, info, server);
			}
		}

		ListView list = (ListView) findViewById(R.id.history_list);
		list.setEmptyView(findViewById(R.id.history_empty));
		// SimpleAdapter copies "title" to text1 and "detail" to text2; the "info" and "server"
		// entries are ignored for display.
		list.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
				new String[] { "title", "detail" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(position);
			}
		});
	}

	private void addItem(String title, String detail, LoginInfo info, AuthServer server) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("detail", detail);
		map.put("info", info);
		map.put("server", server);
		items.add(map);
	}

	private void pick(int position) {
		// In server mode info is never null, since hosts without a record were skipped. In auth
		// mode it can be null and then goes into the bundle as null.
		LoginInfo info = (LoginInfo) items.get(position).get("info");
		Intent data = new Intent();
		if (serverMode) {
			data.putExtra("ip", info.getHost());
			// The port goes out as a String, while the two flag extras below stay int values.
			data.putExtra("port", String.valueOf(info.getPort()));
			data.putExtra("auto_connet", info.get_auto_connect());
			// The save_gateway extra is filled from the record's save_pwd value.
			data.putExtra("save_gateway", info.get_save_pwd());
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("loginInfo", info);
			bundle.putSerializable("server", (AuthServer) items.get(position).get("server"));
			// The row position equals the auth server's index in portal.getAuthsvr_list(), because
			// exactly one row is added per server, in list order.
			bundle.putInt("mSelAuthServerId", position);
			data.putExtras(bundle);
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
