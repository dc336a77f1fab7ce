// Stand-in for the vendor SDK class com.secure.comm.app.SPAppReceiver, written from the app's calls.
// A BroadcastReceiver for package events (declare it in the manifest for PACKAGE_ADDED, PACKAGE_REPLACED
// and PACKAGE_REMOVED with data scheme "package") that tells the registered listeners:
// action 1 = installed, 2 = replaced, 4 = removed, each listener only for the bits in its getAction().
package com.secure.comm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SPAppReceiver extends BroadcastReceiver {
	private static final List<OnAppChangedListener> sListeners = new ArrayList<OnAppChangedListener>();

	public interface OnAppChangedListener {
		/** Bit mask of the actions wanted: 1 installed, 2 replaced, 4 removed. */
		int getAction();

		void onAppChanged(int action, String pkgname);
	}

	public static void addListener(OnAppChangedListener listener) {
		synchronized (sListeners) {
			if (listener != null && !sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public static void removeListener(OnAppChangedListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		int action = 0;
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			action = 2;
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !replacing) {
			action = 1;
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !replacing) {
			action = 4;
		}
		if (action == 0 || intent.getData() == null) {
			return;
		}
		String pkgname = intent.getData().getSchemeSpecificPart();
		List<OnAppChangedListener> listeners;
		synchronized (sListeners) {
			listeners = new ArrayList<OnAppChangedListener>(sListeners);
		}
		for (OnAppChangedListener listener : listeners) {
			if ((listener.getAction() & action) != 0) {
				listener.onAppChanged(action, pkgname);
			}
		}
	}
}
