package com.welvobex.secmobi.safe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.secure.comm.app.SPAppReceiver;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared state of the home-panel scan (AVScanTask): progress, time and result of the last scan
 * (kept in the "qavScan" preferences) and the threats it found that are not removed yet.
 */
public class AVScanStatus {
	public static Context mContext = null;
	public static AtomicBoolean running = new AtomicBoolean(false);
	private static final AVScanStatus _instance = new AVScanStatus();

	public int percent = 0;
	public String scantime = "";
	public boolean issafe = true;
	final List<VirusInfo> viruses = new CopyOnWriteArrayList<VirusInfo>();
	/** Set when a scan ends with threats, so killViruses offers their removal once. */
	boolean pendingKill = false;

	public static AVScanStatus instance() {
		return _instance;
	}

	public static void loadLastScanResult() {
		_instance.scantime = mContext.getSharedPreferences("qavScan", Context.MODE_PRIVATE).getString("scantime", "");
		_instance.issafe = mContext.getSharedPreferences("qavScan", Context.MODE_PRIVATE).getBoolean("issafe", true);
	}

	static void saveScanResult(Context context) {
		context.getSharedPreferences("qavScan", Context.MODE_PRIVATE).edit()
				.putString("scantime", _instance.scantime).putBoolean("issafe", _instance.issafe).apply();
	}

	/** A found threat that is uninstalled no longer counts; with none left the device is safe. */
	public static SPAppReceiver.OnAppChangedListener listener = new SPAppReceiver.OnAppChangedListener() {
		@Override
		public void onAppChanged(int action, String pkg) {
			for (VirusInfo vi : _instance.viruses) {
				if (vi.installed && vi.pkgname != null && vi.pkgname.equals(pkg)) {
					vi.cleaned = true;
					_instance.viruses.remove(vi);
					if (_instance.viruses.isEmpty() && mContext != null) {
						_instance.issafe = true;
						saveScanResult(mContext);
					}
				}
			}
		}

		@Override
		public int getAction() {
			return 4; // 0x4 = uninstall
		}
	};

	/**
	 * After a scan with threats: opens the system uninstall screen for each installed threat and
	 * deletes threatening APK files.
	 */
	public static void killViruses(Context context) {
		if (!_instance.pendingKill) {
			return;
		}
		_instance.pendingKill = false;
		for (VirusInfo vi : _instance.viruses) {
			if (vi.installed) {
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", vi.pkgname, null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Log.i("qvs", "", e);
				}
			} else if (vi.apkpath != null) {
				File file = new File(vi.apkpath);
				if (!file.exists() || file.delete()) {
					vi.cleaned = true;
					_instance.viruses.remove(vi);
				}
			}
		}
		if (_instance.viruses.isEmpty()) {
			_instance.issafe = true;
			saveScanResult(context);
		}
	}
}
