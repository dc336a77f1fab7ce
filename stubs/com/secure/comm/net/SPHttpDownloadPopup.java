// Stand-in for the vendor SDK class com.secure.comm.net.SPHttpDownloadPopup, written from the app's
// calls: downloads a URL to a local file under a progress dialog and, when asked, opens the package
// installer on the downloaded APK (FileProvider authority "<package>.fileProvider").
package com.secure.comm.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.secure.comm.view.SPPopupClosedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class SPHttpDownloadPopup {

	/** listener (may be null): onDismissPositive after a finished download, onDismissNegative otherwise. */
	public static void download(final Activity activity, final String url, final String localPath,
			final boolean install, final SPPopupClosedListener listener) {
		final AtomicBoolean canceled = new AtomicBoolean();
		final ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setMessage(url.substring(url.lastIndexOf('/') + 1));
		dlg.setCancelable(false);
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						canceled.set(true);
					}
				});
		dlg.show();
		new Thread("SPHttpDownload") {
			@Override
			public void run() {
				String error = null;
				try {
					SPHttpResponse rsp = SPHttpClient.download(url, 0, 0, 0);
					if (rsp == null) {
						throw new IOException("connect failed");
					}
					File file = new File(localPath);
					file.getParentFile().mkdirs();
					InputStream in = rsp.conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[64 * 1024];
					long done = 0;
					int n, shown = -1;
					while (!canceled.get() && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						final int percent = rsp.contentLength > 0 ? (int) (done * 100 / rsp.contentLength) : 0;
						if (percent != shown) {
							shown = percent;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dlg.setProgress(percent);
								}
							});
						}
					}
					out.close();
					in.close();
					rsp.conn.disconnect();
				} catch (Exception e) {
					Log.w("SPHttpDownloadPopup", "download " + url + ": " + e);
					error = e.toString();
				}
				final String failure = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dlg.dismiss();
						if (failure == null && !canceled.get()) {
							if (install) {
								installApk(activity, new File(localPath));
							}
							if (listener != null) {
								listener.onDismissPositive(dlg);
							}
						} else {
							if (failure != null) {
								Toast.makeText(activity, "下载失败: " + failure, Toast.LENGTH_LONG).show();
							}
							if (listener != null) {
								listener.onDismissNegative(dlg);
							}
						}
					}
				});
			}
		}.start();
	}

	private static void installApk(Activity activity, File apk) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", apk);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			}
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.w("SPHttpDownloadPopup", "install " + apk + ": " + e);
			Toast.makeText(activity, "安装失败: " + e, Toast.LENGTH_LONG).show();
		}
	}
}
