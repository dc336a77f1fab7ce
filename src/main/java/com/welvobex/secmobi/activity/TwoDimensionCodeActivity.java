/*
 * Reads the gateway host and port from GlobalApp.login_data, shows them as text and displays a QR
 * bitmap made by encode(). The bitmap is kept in a static field, so it is built only on the first
 * visit. Later visits reuse it even if the login data has changed since, until the field is set
 * back to null.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvobex.secmobi.utils.Language;

/**
 * Shows the current gateway as a QR code, for another phone to scan on its address screen. The
 * code is "https://host:port/?v=" + Base64("ip=host,port=port"), which the address screen decodes
 * after the last "v=". The bitmap is kept until the main page is destroyed.
 */
public class TwoDimensionCodeActivity extends Activity {

	/**
	 * Shared by every instance of this screen. Null means the code has not been built yet or the
	 * last encode failed, so the next onCreate tries again.
	 */
	public static Bitmap TwoDimensionCodeBtimap = null;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the app's chosen locale, so this screen's strings follow the
		// in-app language setting.
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_dimension_code);
		findViewById(R.id.qrcode_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String host = GlobalApp.login_data.server_addrs;
		int port = GlobalApp.login_data.server_port;
		((TextView) findViewById(R.id.qrcode_text)).setText(host + ":" + port);
		if (TwoDimensionCodeBtimap == null) {
			String payload = Base64.encodeToString(("ip=" + host + ",port=" + port).getBytes(),
					Base64.NO_WRAP | Base64.NO_PADDING);
			TwoDimensionCodeBtimap = encode("https://" + host + ":" + port + "/?v=" + payload, 480);
		}
		((ImageView) findViewById(R.id.qrcode_img)).setImageBitmap(TwoDimensionCodeBtimap);
	}

	private static Bitmap encode(String text, int size) {
		try {
			// The same size is asked for width and height, so the result is square.
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Fills the pixels row by row (index y * w + x): set modules are black, all
					// others white.
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			// On failure it returns null, which leaves the image view empty and the cached field
			// null.
			return null;
		}
	}
}
