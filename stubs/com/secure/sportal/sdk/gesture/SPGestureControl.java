// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk.gesture;

import java.security.MessageDigest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Gesture lock. The pattern is entered as the sequence of the dots it joins on a 3x3 grid numbered
 * 1-9 (at least 4 dots); its SHA-256 is kept in the preferences "password", key "password" ("" =
 * none). When the policy asks for it, the pattern is checked after login and again whenever the app
 * comes back after more than the policy's expiry seconds in the background.
 */
public class SPGestureControl {
	private static final String PREFS = "password";
	private static boolean sEnabled;
	private static int sExpires;
	private static boolean sCallbacksRegistered;
	private static AlertDialog sVerifyDialog;
	private static int sStarted;
	private static long sBackgroundSince;

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void startVerify(Activity activity, int userId, int expires, boolean gestureLogin, Object reserved) {
		sEnabled = gestureLogin;
		sExpires = expires;
		if (!sEnabled) return;
		SharedPreferences sp = prefs(activity);
		if (sp.getInt("user", -1) != userId) {
			// a pattern belongs to the user who set it
			sp.edit().putString("password", "").putInt("user", userId).apply();
		}
		if (!sCallbacksRegistered) {
			sCallbacksRegistered = true;
			sStarted = 1;
			activity.getApplication().registerActivityLifecycleCallbacks(new Relock());
		}
		if (sp.getString("password", "").isEmpty()) {
			configGesture(activity);
		} else {
			showVerify(activity, null);
		}
	}

	public static void stopVerify() {
		sEnabled = false;
	}

	public static void configGesture(final Activity activity) {
		final EditText input = patternInput(activity);
		new AlertDialog.Builder(activity)
				.setTitle("设置手势密码")
				.setMessage("依次输入手势经过的点 (1-9, 至少 4 个)")
				.setView(input)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pattern = input.getText().toString();
						if (pattern.length() < 4 || !pattern.matches("[1-9]+")) {
							configGesture(activity);
							return;
						}
						prefs(activity).edit().putString("password", hash(pattern)).apply();
					}
				})
				.show();
	}

	private static void showVerify(final Activity activity, String error) {
		if ((sVerifyDialog != null && sVerifyDialog.isShowing()) || activity.isFinishing()) return;
		final EditText input = patternInput(activity);
		sVerifyDialog = new AlertDialog.Builder(activity)
				.setTitle("请绘制手势密码")
				.setMessage(error)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sVerifyDialog = null;
						String stored = prefs(activity).getString("password", "");
						if (sEnabled && !stored.equals(hash(input.getText().toString()))) {
							showVerify(activity, "手势密码错误");
						}
					}
				})
				.show();
	}

	private static EditText patternInput(Context context) {
		EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		return input;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String hash(String pattern) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(pattern.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Asks for the pattern again when the app returns from the background after the expiry. */
	private static class Relock implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			if (sStarted++ == 0 && sEnabled && sBackgroundSince > 0
					&& System.currentTimeMillis() - sBackgroundSince >= sExpires * 1000L
					&& !prefs(activity).getString("password", "").isEmpty()) {
				showVerify(activity, null);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (--sStarted == 0) sBackgroundSince = System.currentTimeMillis();
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
