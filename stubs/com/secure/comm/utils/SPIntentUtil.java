// Stand-in for the vendor SDK class com.secure.comm.utils.SPIntentUtil, written from the app's calls:
// app launch, file picker, runtime permissions and in-process (LocalBroadcastManager) broadcasts.
package com.secure.comm.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SPIntentUtil {
	private static final String TAG = "SPIntentUtil";
	private static final String TIANJI_GET_CONTENT = "com.qihoo360.byod.intent.action.GET_CONTENT";

	/** Starts activity clsname of pkgname, or the package's launcher activity when clsname is empty. */
	public static void loadApp(Context context, String pkgname, String clsname, Bundle extras) {
		Intent intent;
		if (TextUtils.isEmpty(clsname)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(pkgname);
		} else {
			intent = new Intent(Intent.ACTION_MAIN).setClassName(pkgname, clsname);
		}
		if (intent == null) {
			Log.w(TAG, "loadApp: no launcher activity in " + pkgname);
			return;
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.w(TAG, "loadApp " + pkgname + "/" + clsname + ": " + e);
		}
	}

	/** True when the secure space's own file picker (action, by default the Tianji one) is present. */
	public static boolean isInTianjiSpace(Context context, String action) {
		Intent intent = new Intent(action != null ? action : TIANJI_GET_CONTENT);
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Lets the user pick any openable file, with the given picker action or ACTION_GET_CONTENT. */
	public static void chooseFile(Activity activity, int requestCode, String action) {
		Intent intent = new Intent(action != null ? action : Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
		} catch (Exception e) {
			Log.w(TAG, "chooseFile: " + e);
		}
	}

	/** Asks for those of the permissions not yet granted. */
	public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
		List<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		}
	}

	public static void registLocalReceiver(Context context, String action, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
	}

	public static void unregistLocalReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static void sendLocalBroadcast(Context context, String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
