/*
 * Runs off the main thread, logging a debug message and returning no result.
 */
package com.welvobex.secmobi.model;

import android.app.admin.DevicePolicyManager;
import android.os.AsyncTask;
import android.util.Log;

class WipeDataTask extends AsyncTask<DevicePolicyManager, String, String> {

	@Override
	protected String doInBackground(DevicePolicyManager... params) {
		Log.d("wipeDataTask", "run wipeData");
		// Null becomes the result handed to onPostExecute.
		return null;
	}
}
