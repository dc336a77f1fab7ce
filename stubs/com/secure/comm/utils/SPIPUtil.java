// Stand-in for the vendor SDK class com.secure.comm.utils.SPIPUtil, written from the app's calls:
// host name to dotted IP. Literal addresses pass through untouched; a name is resolved on a worker
// thread (the app calls this on the UI thread), waiting at most 3 seconds, else the name is returned.
package com.secure.comm.utils;

import android.util.Log;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SPIPUtil {

	public static String nameToIP(final String host) {
		if (host == null || host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.indexOf(':') >= 0) {
			return host;
		}
		FutureTask<String> lookup = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return InetAddress.getByName(host).getHostAddress();
			}
		});
		new Thread(lookup, "SPIPUtil").start();
		try {
			return lookup.get(3, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.w("SPIPUtil", "nameToIP " + host + ": " + e);
			return host;
		}
	}
}
