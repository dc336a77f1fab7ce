// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.secure.sportal.sdk.vpn.SPNCService;

/** Tunnel state broadcasts and the web view's route. */
public class SPVPNClient {

	/** The receiver gets the int extras com.secure.sportal.sdk.vpn.MSG_EXTRA_STATE and MSG_EXTRA_ERRCODE. */
	public static void registVPNTunnelStateReceiver(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(SPNCService.ACTION_TUNNEL_STATE);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static void unregistBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.w("SPVPNClient", "receiver was not registered");
		}
	}

	/**
	 * The stand-in tunnel runs no local proxy, so the web view keeps its direct route and reaches
	 * the service address as the device's network resolves it.
	 */
	public static void setWebViewProxy(WebView webView) {
		Log.i("SPVPNClient", "web view uses the direct route");
	}
}
