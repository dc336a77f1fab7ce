/*
 * Stand-in for the remote-desktop screen com.freerdp.freerdpcore.presentation.SessionActivity.
 * It renders no desktop: it shows the session it was started for (extra userData, whose
 * ServiceRDP names the service, host and account), keeps it in GlobalApp while it runs, and
 * tells the service list through broadcast com.welvobex.sslvpn.freerdp.event.freerdp
 * (EVENT_TYPE 3) when a session starts or ends. It ends on its Disconnect button or on broadcast
 * com.freerdp.freerdpcore.services.disconnect with its SessionInst; Back leaves it running.
 */
package com.freerdp.freerdpcore.presentation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.WsdpSession;
import com.welvobex.sslvpn.development.model.ServiceRDP;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;

public class SessionActivity extends Activity {

	public static final String ACTION_DISCONNECT = "com.freerdp.freerdpcore.services.disconnect";
	public static final String ACTION_EVENT = "com.welvobex.sslvpn.freerdp.event.freerdp";

	private WsdpSession session;
	private boolean registered = false;

	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Object inst = intent.getExtras() == null ? null : intent.getExtras().get("SessionInst");
			if (session != null && inst instanceof Number && ((Number) inst).longValue() == session.getSessionInst()) {
				disconnect();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserData userData = (UserData) getIntent().getSerializableExtra("userData");
		ServiceRDP service = userData == null ? null : userData.getServiceRDP();
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(text);
		setContentView(root);
		if (service == null) {
			text.setText("No remote desktop service given");
			return;
		}

		GlobalApp app = (GlobalApp) getApplication();
		session = app.GetWsdpSession(service.getId());
		if (session == null) {
			session = new WsdpSession(service.getIp_list(), service.getAccount());
			app.AddWsdpSession(service.getId(), session);
		}
		text.setText("Remote desktop: " + service.getService_name()
				+ "\nHost: " + session.getHost() + " (" + service.getServer_name() + ") ports " + service.getPort_list()
				+ "\nUser: " + session.getUser()
				+ "\nResolution: " + PublicData.resolutions
				+ "\nSession: " + session.getSessionInst());
		Button button = new Button(this);
		button.setText("Disconnect");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disconnect();
			}
		});
		root.addView(button);

		IntentFilter filter = new IntentFilter(ACTION_DISCONNECT);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(disconnectReceiver, filter);
		}
		registered = true;
		sendEvent();
	}

	private void disconnect() {
		((GlobalApp) getApplication()).RemoveWsdpSession(session);
		session = null;
		sendEvent();
		finish();
	}

	private void sendEvent() {
		Intent intent = new Intent(ACTION_EVENT);
		intent.setPackage(getPackageName());
		intent.putExtra("EVENT_TYPE", 3);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		if (registered) {
			unregisterReceiver(disconnectReceiver);
		}
		super.onDestroy();
	}
}
