// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk.vpn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * The SDK's tunnel service. The device-level packet tunnel is not rebuilt here: the service keeps
 * the tunnel state and broadcasts it. Connecting means reaching the gateway (vpn_host:vpn_port)
 * with a TCP connection; state 1 connecting, 2 connected, 3 failed or stopped.
 */
public class SPNCService extends VpnService {
	public static final String ACTION_TUNNEL_STATE = "com.secure.sportal.sdk.vpn.ACTION_TUNNEL_STATE";
	static final String EXTRA_INFO = "com.secure.sportal.sdk.vpn.EXTRA_NCINFO";
	private static final String EXTRA_STATE = "com.secure.sportal.sdk.vpn.MSG_EXTRA_STATE";
	private static final String EXTRA_ERRCODE = "com.secure.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private static volatile int sState = 0;
	private int mGeneration = 0;
	private SPNCDataInfo mInfo;

	public static int getTunState() {
		return sState;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		SPNCDataInfo info = intent == null ? null : (SPNCDataInfo) intent.getSerializableExtra(EXTRA_INFO);
		if (info == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		mInfo = info;
		final int generation = ++mGeneration;
		final String host = info.vpn_host;
		final int port = info.vpn_port;
		setState(1, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errcode = 0;
				Socket socket = new Socket();
				try {
					protect(socket);
					socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
				} catch (IOException e) {
					Log.e("SPNCService", "tunnel to " + host + ":" + port + " failed: " + e);
					errcode = 1;
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				synchronized (SPNCService.this) {
					if (generation != mGeneration) return;
					if (errcode != 0) mInfo.errorTimes++;
					setState(errcode == 0 ? 2 : 3, errcode);
				}
			}
		}, "SPNCService").start();
		return START_NOT_STICKY;
	}

	@Override
	public synchronized void onDestroy() {
		mGeneration++;
		if (sState != 0) {
			setState(3, 0);
			sState = 0;
		}
		super.onDestroy();
	}

	private void setState(final int state, int errcode) {
		sState = state;
		Intent intent = new Intent(ACTION_TUNNEL_STATE);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_STATE, state);
		intent.putExtra(EXTRA_ERRCODE, errcode);
		sendBroadcast(intent);
		if (mInfo != null && mInfo.toastMsg && state != 1) {
			final String text = state == 2 ? "VPN 隧道已连接" : "VPN 隧道已断开";
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
