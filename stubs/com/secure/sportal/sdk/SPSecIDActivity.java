// Stand-in for the SecID token app that the vendor SDK's LibSecIDSDKLite starts, written from the app's calls.
package com.secure.sportal.sdk;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.secure.comm.net.SPHttpClient;

/**
 * The SecID token app: an account (user name and token secret, the text the gateway holds for the
 * user; asked for on first use and kept in the preferences "secid") gives RFC 6238 tokens
 * (HMAC-SHA1 keyed by the secret's UTF-8 bytes, 30 s, 6 digits). Without a QR code it returns a
 * token; with one (an http(s) URL of the gateway) it asks the user to approve the login and then
 * fetches that URL with "uid" and "otp" added; the reply's JSON "errcode" becomes "secid_errcode".
 */
public class SPSecIDActivity extends Activity {
	static final String EXTRA_QRCODE = "secid_qr_data";

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("secid", MODE_PRIVATE);
		if (mPrefs.getString("username", "").isEmpty() || mPrefs.getString("seed", "").isEmpty()) {
			askAccount();
		} else {
			proceed();
		}
	}

	private void askAccount() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText user = new EditText(this);
		user.setHint("用户名");
		final EditText seed = new EditText(this);
		seed.setHint("令牌密钥");
		layout.addView(user);
		layout.addView(seed);
		new AlertDialog.Builder(this)
				.setTitle("绑定 SecID 账号")
				.setView(layout)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = user.getText().toString().trim();
						String key = seed.getText().toString().trim();
						if (name.isEmpty() || key.isEmpty()) {
							askAccount();
							return;
						}
						mPrefs.edit().putString("username", name).putString("seed", key).apply();
						proceed();
					}
				})
				.show();
	}

	private void proceed() {
		final String username = mPrefs.getString("username", "");
		final String qrcode = getIntent().getStringExtra(EXTRA_QRCODE);
		if (qrcode == null) {
			Intent data = new Intent();
			data.putExtra("totp_token", totp(mPrefs.getString("seed", ""), System.currentTimeMillis()));
			data.putExtra("secid_username", username);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("扫码登录")
				.setMessage("允许 " + username + " 登录?")
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishAuthorize(-1);
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						authorize(qrcode, username);
					}
				})
				.show();
	}

	private void authorize(final String qrcode, final String username) {
		final String otp = totp(mPrefs.getString("seed", ""), System.currentTimeMillis());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errcode = -1;
				if (qrcode.startsWith("https://") || qrcode.startsWith("http://")) {
					try {
						String url = qrcode + (qrcode.indexOf('?') < 0 ? "?" : "&")
								+ "uid=" + URLEncoder.encode(username, "UTF-8") + "&otp=" + otp;
						errcode = new JSONObject(SPHttpClient.getPage(url)).optInt("errcode", -1);
					} catch (Exception e) {
						errcode = -1;
					}
				}
				final int result = errcode;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishAuthorize(result);
					}
				});
			}
		}, "secid-authorize").start();
	}

	private void finishAuthorize(int errcode) {
		Intent data = new Intent();
		data.putExtra("secid_errcode", errcode);
		setResult(errcode == 0 ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}

	/** RFC 6238 time-based one-time password of the secret text. */
	static String totp(String seed, long timeMillis) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed.getBytes("UTF-8"), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array());
			int off = h[h.length - 1] & 0x0f;
			int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
			return String.format(Locale.US, "%06d", bin % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
