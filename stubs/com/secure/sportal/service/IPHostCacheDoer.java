// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.secure.sportal.entry.IPHost;

/**
 * Keeps the session's host name to IP mappings: startService stores the list and writes it as a
 * hosts file ("ip host" lines, file "iphost_cache" in the app's files dir) on the SPIntentService
 * thread; stopService forgets the list and deletes the file.
 */
public class IPHostCacheDoer implements SPIntentService.Doer {
	private static final String ACTION = IPHostCacheDoer.class.getName();
	private static final String FILE_NAME = "iphost_cache";
	private static final List<IPHost> sHosts = new ArrayList<IPHost>();

	public static void startService(Context context, List<IPHost> iphosts) {
		synchronized (sHosts) {
			sHosts.clear();
			if (iphosts != null) sHosts.addAll(iphosts);
		}
		SPIntentService.putDoer(ACTION, new IPHostCacheDoer());
		SPIntentService.performAction(context, ACTION, null);
	}

	public static void stopService(Context context) {
		synchronized (sHosts) {
			sHosts.clear();
		}
		new File(context.getFilesDir(), FILE_NAME).delete();
	}

	@Override
	public void onHandleIntent(Context context, Intent intent) {
		StringBuilder sb = new StringBuilder();
		synchronized (sHosts) {
			if (sHosts.isEmpty()) return;
			for (IPHost h : sHosts) {
				sb.append(h.ip).append(' ').append(h.host).append('\n');
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME));
			out.write(sb.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("IPHostCacheDoer", "write hosts cache failed", e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
