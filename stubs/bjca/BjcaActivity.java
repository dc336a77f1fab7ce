/*
 * Stand-in for the BJCA certificate kit's screen bjca.BjcaActivity (started by class name). Without
 * extra "jobId" it issues a certificate: a new RSA key pair and a self-signed X.509 certificate
 * for the user name typed, kept in the preferences "bjca_kit"; result extra register_success.
 * With "jobId" (BjcaUtils.login, request 1002) it signs the job id with that key (SHA256withRSA)
 * and returns resultCode "0000", cert (Base64 DER), signId (the job id) and signDatas (the
 * Base64 signature); any other way out returns resultCode "0001".
 */
package bjca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BjcaActivity extends Activity {

	private SharedPreferences prefs;
	private String jobId;
	private TextView info;
	private EditText userEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(BjcaUtils.PREFS, Context.MODE_PRIVATE);
		jobId = getIntent().getStringExtra("jobId");
		setResult(RESULT_CANCELED, new Intent().putExtra("resultCode", "0001").putExtra("register_success", false));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(32, 32, 32, 32);
		info = new TextView(this);
		root.addView(info);
		Button action = new Button(this);
		if (jobId == null) {
			info.setText("Certificate user name");
			userEdit = new EditText(this);
			userEdit.setText(BjcaUtils.getCertUser(this));
			root.addView(userEdit);
			action.setText("Get certificate");
		} else {
			String user = BjcaUtils.getCertUser(this);
			info.setText(TextUtils.isEmpty(user) ? "No certificate on this device" : "Sign in with the certificate of " + user);
			action.setText("Sign");
			action.setEnabled(!TextUtils.isEmpty(user));
		}
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (jobId == null) {
						register(userEdit.getText().toString().trim());
					} else {
						sign();
					}
				} catch (GeneralSecurityException e) {
					info.setText(e.toString());
				}
			}
		});
		root.addView(action);
		setContentView(root);
	}

	private void register(String user) throws GeneralSecurityException {
		if (TextUtils.isEmpty(user)) {
			return;
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		prefs.edit().putString("user", user)
				.putString("key", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
				.putString("cert", Base64.encodeToString(selfSignedCert(user, pair), Base64.NO_WRAP)).commit();
		setResult(RESULT_OK, new Intent().putExtra("register_success", true));
		finish();
	}

	private void sign() throws GeneralSecurityException {
		byte[] key = Base64.decode(prefs.getString("key", ""), Base64.NO_WRAP);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
		signature.update(jobId.getBytes(StandardCharsets.UTF_8));
		ArrayList<Object> signDatas = new ArrayList<Object>();
		signDatas.add(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		Intent data = new Intent();
		data.putExtra("resultCode", "0000");
		data.putExtra("cert", prefs.getString("cert", ""));
		data.putExtra("signId", jobId);
		data.putExtra("signDatas", signDatas);
		setResult(RESULT_OK, data);
		finish();
	}

	/** A DER X.509 v3 certificate for CN=user, signed by its own key, valid for a year. */
	static byte[] selfSignedCert(String user, KeyPair pair) throws GeneralSecurityException {
		byte[] alg = der(0x30, der(0x06, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b }), new byte[] { 0x05, 0x00 });
		byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 0x04, 0x03 }), der(0x0c, user.getBytes(StandardCharsets.UTF_8)))));
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		byte[] validity = der(0x30, der(0x17, format.format(new Date(now)).getBytes(StandardCharsets.US_ASCII)),
				der(0x17, format.format(new Date(now + 365L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
		byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), der(0x02, BigInteger.valueOf(now).toByteArray()),
				alg, name, validity, name, pair.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(pair.getPrivate());
		signature.update(tbs);
		byte[] sig = signature.sign();
		byte[] bits = new byte[sig.length + 1];
		System.arraycopy(sig, 0, bits, 1, sig.length);
		return der(0x30, tbs, alg, der(0x03, bits));
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		int n = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (n >= 256) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n >= 128) {
			out.write(0x81);
		}
		out.write(n & 0xff);
		byte[] bytes = body.toByteArray();
		out.write(bytes, 0, bytes.length);
		return out.toByteArray();
	}
}
