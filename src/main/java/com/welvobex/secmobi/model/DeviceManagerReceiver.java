/*
 * Receives device admin state changes for the admin component: it shows a toast on enable and
 * disable, calls SPLibBridge.eraseVSpace when disabled, and supplies the warning text the system
 * shows when the user asks to disable it.
 */
package com.welvobex.secmobi.model;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.secure.sportal.jni.SPLibBridge;

public class DeviceManagerReceiver extends DeviceAdminReceiver {
	void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	String getStringById(Context context, int id) {
		return context.getString(id);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		showToast(context, getStringById(context, R.string.DeviceManagerStart));
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showToast(context, getStringById(context, R.string.DeviceManagerStop));
		// 清除安全空间
		SPLibBridge.eraseVSpace();
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The returned text is shown to the user before the admin is deactivated.
		return getStringById(context, R.string.DeviceStopTip);
	}

	@Override
	public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
		// The lock task callbacks only show toasts with fixed English text.
		showToast(context, "onLockTaskModeEntering");
	}

	@Override
	public void onLockTaskModeExiting(Context context, Intent intent) {
		showToast(context, "onLockTaskModeExiting");
	}
}
