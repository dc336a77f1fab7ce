// Stand-in for the vendor SDK class com.secure.comm.utils.SPJSONUtil, written from the app's calls:
// JSONObject.put without the checked JSONException.
package com.secure.comm.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SPJSONUtil {

	public static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			Log.w("SPJSONUtil", "put " + key + ": " + e);
		}
	}
}
