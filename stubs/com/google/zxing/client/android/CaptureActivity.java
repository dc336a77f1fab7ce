/*
 * Stand-in for the zxing Android scanner screen com.google.zxing.client.android.CaptureActivity
 * (not a published artifact). There is no camera: it decodes the QR code in the image file
 * qrcode.png of the app's external files dir (Android/data/<package>/files/qrcode.png; the
 * internal files dir when there is no external storage) with the served com.google.zxing:core,
 * and returns the text as result extra SCAN_RESULT (and SCAN_RESULT_FORMAT), as the scanner does.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setPadding(32, 32, 32, 32);
		Button retry = new Button(this);
		retry.setText("Scan again");
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
			}
		});
		root.addView(status);
		root.addView(retry);
		setContentView(root);
		scan();
	}

	private File imageFile() {
		File dir = getExternalFilesDir(null);
		return new File(dir != null ? dir : getFilesDir(), "qrcode.png");
	}

	private void scan() {
		File file = imageFile();
		Bitmap bitmap = null;
		try (FileInputStream in = new FileInputStream(file)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// no image at that place
		}
		if (bitmap == null) {
			status.setText("No QR image at " + file.getPath());
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		String charset = getIntent().getStringExtra("CHARACTER_SET");
		if (charset != null) {
			hints.put(DecodeHintType.CHARACTER_SET, charset);
		}
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
			Intent data = new Intent(getIntent().getAction());
			data.putExtra("SCAN_RESULT", result.getText());
			data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) {
			status.setText("No QR code found in " + file.getPath());
		}
	}
}
