/*
 * Stand-in for the 360 antivirus SDK's scan service. The scan goes over the installed packages
 * (scanAll adds the .apk files on external storage) and reports those whose package name or APK
 * SHA-256 is in the signature list files/ave/signatures.txt, which UpdateCommand downloads and
 * SampleDetector.OpenDatabase unpacks. Line format: <package name or lowercase sha256 hex>;<risk
 * class>;<trojan name>, '#' starts a comment line. Callbacks come on a background thread.
 */
package com.qihoo.security.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeepScanService extends Service {
	public static final int STATE_DONE = 127;
	private static final String TAG = "DeepScanService";
	private final Engine mEngine = new Engine();

	@Override
	public IBinder onBind(Intent intent) {
		return mEngine;
	}

	@Override
	public void onDestroy() {
		// Unbinding the last client stops a running scan.
		mEngine.mStopped = true;
		super.onDestroy();
	}

	public static void scanInstalledApps(IDeepScan deepScan) {
		((Engine) deepScan).scan(false);
	}

	public static void scanAll(IDeepScan deepScan) {
		((Engine) deepScan).scan(true);
	}

	private class Engine extends IDeepScan.Stub {
		private final List<IScanCallback> mCallbacks = new CopyOnWriteArrayList<IScanCallback>();
		private volatile Map<String, String[]> mSignatures = new HashMap<String, String[]>();
		private volatile boolean mHasSums = false;
		volatile boolean mStopped = false;

		@Override
		public boolean registerCallback(IScanCallback callback) {
			return callback != null && mCallbacks.add(callback);
		}

		@Override
		public boolean unregisterCallback(IScanCallback callback) {
			return mCallbacks.remove(callback);
		}

		@Override
		public int init() {
			Map<String, String[]> signatures = new HashMap<String, String[]>();
			boolean hasSums = false;
			File file = new File(getFileStreamPath("ave"), "signatures.txt");
			if (file.exists()) {
				try {
					BufferedReader in = new BufferedReader(new FileReader(file));
					String line;
					while ((line = in.readLine()) != null) {
						String[] f = line.trim().split(";", 3);
						if (f.length < 3 || f[0].startsWith("#")) {
							continue;
						}
						try {
							Integer.parseInt(f[1].trim());
							signatures.put(f[0].trim(), f);
							hasSums |= f[0].trim().matches("[0-9a-f]{64}");
						} catch (NumberFormatException e) {
							Log.w(TAG, "bad signature line: " + line);
						}
					}
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
					return -1;
				}
			}
			mSignatures = signatures;
			mHasSums = hasSums;
			new Thread("DeepScanInit") {
				@Override
				public void run() {
					dispatch(0, null);
				}
			}.start();
			return 0;
		}

		@Override
		public int reset() {
			mStopped = false;
			return 0;
		}

		void scan(final boolean all) {
			new Thread("DeepScan") {
				@Override
				public void run() {
					runScan(all);
				}
			}.start();
		}

		private void runScan(boolean all) {
			PackageManager pm = getPackageManager();
			List<ScanResult> targets = new ArrayList<ScanResult>();
			for (PackageInfo pi : pm.getInstalledPackages(0)) {
				targets.add(target(pi.applicationInfo != null ? pi.applicationInfo.sourceDir : null, pi.packageName, true));
			}
			if (all) {
				collectApks(Environment.getExternalStorageDirectory(), targets, pm, 0);
			}
			List<ScanResult> found = new ArrayList<ScanResult>();
			for (int i = 0; i < targets.size(); i++) {
				if (mStopped) {
					dispatch(4, null);
					return;
				}
				ScanResult r = targets.get(i);
				String[] sig = r.fileInfo.apkInfo.packageName == null ? null : mSignatures.get(r.fileInfo.apkInfo.packageName);
				if (sig == null && mHasSums && r.fileInfo.filePath != null) {
					try {
						sig = mSignatures.get(sha256(r.fileInfo.filePath));
					} catch (Exception e) {
						dispatch(3, r);
					}
				}
				if (sig != null) {
					r.riskClass = Integer.parseInt(sig[1].trim());
					r.fileInfo.trojanName = sig[2].trim();
					found.add(r);
				}
				r.state = STATE_DONE;
				ScanProgress p = new ScanProgress();
				p.percent = (i + 1) * 100 / targets.size();
				p.result = r;
				dispatch(1, p);
			}
			dispatch(2, found);
		}

		private ScanResult target(String path, String pkg, boolean installed) {
			ScanResult r = new ScanResult();
			r.fileInfo.filePath = path;
			r.fileInfo.apkInfo = new ScanResult.ApkInfo();
			r.fileInfo.apkInfo.isInstalled = installed;
			r.fileInfo.apkInfo.packageName = pkg;
			return r;
		}

		private void collectApks(File dir, List<ScanResult> out, PackageManager pm, int depth) {
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null || depth > 8) {
				return;
			}
			for (File f : files) {
				if (f.isDirectory()) {
					collectApks(f, out, pm, depth + 1);
				} else if (f.getName().toLowerCase(Locale.US).endsWith(".apk")) {
					PackageInfo pi = pm.getPackageArchiveInfo(f.getPath(), 0);
					out.add(target(f.getPath(), pi != null ? pi.packageName : null, false));
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void dispatch(int what, Object arg) {
			for (IScanCallback cb : mCallbacks) {
				try {
					switch (what) {
					case 0:
						cb.onReady();
						break;
					case 1:
						cb.onProgress((ScanProgress) arg);
						break;
					case 2:
						cb.onFinished((List<ScanResult>) arg, false);
						break;
					case 3:
						cb.onError(0, ((ScanResult) arg).fileInfo.filePath, "read error");
						break;
					default:
						cb.onStop();
					}
				} catch (RemoteException e) {
					Log.e(TAG, "", e);
				}
			}
		}
	}

	private static String sha256(String path) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		InputStream in = new FileInputStream(path);
		byte[] buf = new byte[64 * 1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			md.update(buf, 0, n);
		}
		in.close();
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
