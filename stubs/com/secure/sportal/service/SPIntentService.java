// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.service;

import java.util.HashMap;
import java.util.Map;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Runs registered actions on a worker thread: performAction(ctx, key, extras) starts this service,
 * which hands the intent (action = key) to the Doer registered under that key.
 */
public class SPIntentService extends IntentService {

	/** Work run on the service thread. */
	public interface Doer {
		void onHandleIntent(Context context, Intent intent);
	}

	private static final Map<String, Doer> sDoers = new HashMap<String, Doer>();

	public SPIntentService() {
		super("SPIntentService");
	}

	public static void putDoer(String key, Doer doer) {
		synchronized (sDoers) {
			sDoers.put(key, doer);
		}
	}

	public static void performAction(Context context, String key, Bundle extras) {
		Intent intent = new Intent(context, SPIntentService.class);
		intent.setAction(key);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Doer doer;
		synchronized (sDoers) {
			doer = sDoers.get(intent.getAction());
		}
		if (doer == null) {
			Log.w("SPIntentService", "no doer for action " + intent.getAction());
			return;
		}
		doer.onHandleIntent(this, intent);
	}
}
