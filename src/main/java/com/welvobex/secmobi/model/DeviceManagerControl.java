/*
 * Wraps DevicePolicyManager calls for the admin component DeviceManagerReceiver: startDM builds
 * the intent that asks the user to activate it, and the other methods remove it, check it, or
 * apply camera, lock-time, wipe and password rules. The policy calls need the admin to be active,
 * so isEnable is the check to make before them.
 */
package com.welvobex.secmobi.model;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.esg360.vpnclient.R;

public class DeviceManagerControl {
	private static final String LOG = "DeviceManagerControl";

	private DevicePolicyManager devicePM = null;
	private ComponentName componentName = null;
	private Context mContext = null;

	public DeviceManagerControl(Context context) {
		mContext = context;
		devicePM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		componentName = new ComponentName(mContext, DeviceManagerReceiver.class);
	}

	/**
	 * Only builds the intent; the caller must start it, and activation takes effect after the user
	 * accepts.
	 */
	public Intent startDM() {
		Log.d(LOG, "start DeviceManager");
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				mContext.getString(R.string.DeviceStartTip));
		return intent;
	}
	
	public void stopDM() {
		Log.d(LOG, "stop DeviceManager");
		devicePM.removeActiveAdmin(componentName);
	}
	
	public boolean isEnable() {
		return devicePM.isAdminActive(componentName);
	}
	
	public void cameraDisable(boolean disable) {
		if (!disable) {
			Log.d(LOG , "CameraEnabled");
		} else {
			Log.d(LOG , "CameraDisabled");
		}
		devicePM.setCameraDisabled(componentName, disable);
	}
	
	public void wipeData() {
		Log.d(LOG, "wipeData ...");
		// Passes 0, so none of the optional wipe flags are set.
		devicePM.wipeData(0);
	}
	
	public void maximumLockTime(int second){
		Log.d(LOG, "setMaximumLockTime: "+second+" second");
		// Seconds to milliseconds, e.g. 30 gives 30000.
		devicePM.setMaximumTimeToLock(componentName, second * 1000L);
	}
	
	public Intent passwordPolicy(boolean enable, boolean isComplex, int minLength){
		Log.d(LOG, "PasswordPolicy: enable("+enable+"), isComplex("+isComplex+"), MinLength("+minLength+")");
		// The quality and a minimum length of 4 are set first, so a call with enable false leaves
		// exactly that baseline.
		devicePM.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		devicePM.setPasswordMinimumLength(componentName, 4);
		if (enable) {
			// The letter and symbol minimums below apply under PASSWORD_QUALITY_COMPLEX; isComplex
			// true asks for at least one of each.
			devicePM.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
			devicePM.setPasswordMinimumLength(componentName, minLength);
			if (isComplex) {
				devicePM.setPasswordMinimumLetters(componentName, 1);
				devicePM.setPasswordMinimumSymbols(componentName, 1);
			} else {
				devicePM.setPasswordMinimumLetters(componentName, 0);
				devicePM.setPasswordMinimumSymbols(componentName, 0);
			}
		}
		return null;
	}
}
