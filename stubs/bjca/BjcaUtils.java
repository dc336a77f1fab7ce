/*
 * Stand-in for the BJCA certificate kit's helper bjca.BjcaUtils. The kit's certificate lives in the
 * app's preferences "bjca_kit" (written by BjcaActivity when the user gets a certificate).
 */
package bjca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

public class BjcaUtils {

	static final String PREFS = "bjca_kit";

	/** The user name the stored certificate was made for, or "" when there is none. */
	public static String getCertUser(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user", "");
	}

	/** Starts the signing screen for this job; its result arrives as request 1002. */
	public static void login(Activity activity, String jobId) {
		Intent intent = new Intent(activity, BjcaActivity.class);
		intent.putExtra("jobId", jobId);
		activity.startActivityForResult(intent, 1002);
	}

	/** The signature text sent to the gateway: the signatures of the signed items, comma separated. */
	public static String getSignature(List<Object> signDatas) {
		return signDatas == null ? "" : TextUtils.join(",", signDatas);
	}
}
