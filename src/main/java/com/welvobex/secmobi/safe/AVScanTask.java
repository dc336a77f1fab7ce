/*
 * Runs one scan at a time, guarded by AVScanStatus.running and the static sTask. startScan binds
 * DeepScanService. onServiceConnected registers the callback and calls init, and the engine's
 * onReady then starts the quick or full scan on the main thread. Progress messages update the
 * percent and broadcast it, and finished batches collect threats until one arrives with no more to
 * follow. finish() unbinds, saves the results only for a completed scan, clears running and sends
 * 100.
 */
package com.welvobex.secmobi.safe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.qihoo.security.services.DeepScanService;
import com.qihoo.security.services.IDeepScan;
import com.qihoo.security.services.IScanCallback;
import com.qihoo.security.services.ScanProgress;
import com.qihoo.security.services.ScanResult;
import com.secure.comm.utils.SPIntentUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Home-panel scan (quick = installed apps, else everything) on the bound scan engine. Keeps
 * AVScanStatus up to date and reports through the local broadcast "qav_scan_message"
 * {qav_key_progress, qav_key_filename}; the last message (100) is sent after running is cleared.
 */
public class AVScanTask implements ServiceConnection, Handler.Callback {
	private static final String TAG = "qvs";
	private static final int WHAT_READY = 1;
	private static final int WHAT_PROGRESS = 2;
	private static final int WHAT_FINISHED = 3;
	/**
	 * The scan in progress, or null. Compared with this in handleMessage and finish, so late calls
	 * from an ended task do nothing.
	 */
	private static AVScanTask sTask = null;

	private final Context mContext;
	private final boolean mQuick;
	// Engine callbacks come on other threads; everything runs on the main thread.
	private final Handler mHandler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Keyed by file path in insertion order, so a threat reported in both a progress message and a
	 * finished batch is counted once.
	 */
	private final Map<String, VirusInfo> mFound = new LinkedHashMap<String, VirusInfo>();
	private IDeepScan mDeepScan = null;

	private final IScanCallback mCallback = new IScanCallback.Stub() {
		@Override
		public void onError(int engine, String file, String error) throws RemoteException {
			Log.e(TAG, "Engine:" + engine + ", File:" + file + ", Error:" + error);
		}

		@Override
		public void onReady() throws RemoteException {
			mHandler.sendEmptyMessage(WHAT_READY);
		}

		@Override
		public void onFinished(List<ScanResult> results, boolean more) throws RemoteException {
			mHandler.obtainMessage(WHAT_FINISHED, more ? 1 : 0, 0, results).sendToTarget();
		}

		@Override
		public void onProgress(ScanProgress sp) throws RemoteException {
			mHandler.obtainMessage(WHAT_PROGRESS, sp.percent, 0, sp.result).sendToTarget();
		}

		@Override
		public void onStop() throws RemoteException {
			Log.i(TAG, "Stopped.");
		}
	};

	private AVScanTask(Context context, boolean quick) {
		mContext = context;
		mQuick = quick;
	}

	public static void startScan(Context context, boolean quick) {
		// Only the caller that flips running from false to true starts a scan. A call made while
		// one runs returns without effect.
		if (!AVScanStatus.running.compareAndSet(false, true)) {
			return;
		}
		AVScanStatus.instance().percent = 0;
		// The application context is used so the binding does not depend on the calling activity
		// staying alive.
		sTask = new AVScanTask(context.getApplicationContext(), quick);
		if (!sTask.mContext.bindService(new Intent(sTask.mContext, DeepScanService.class), sTask, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Bind failed");
			// A failed bind ends at once: running is cleared and 100 is broadcast, but the saved
			// result is left as it was.
			sTask.finish(false);
		}
	}

	public static void stopScan() {
		if (sTask != null) {
			sTask.finish(false);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mDeepScan = IDeepScan.Stub.asInterface(service);
		try {
			// On success the task waits for onReady. A null binder, a failed registration, a
			// nonzero init or a RemoteException all fall through to finish(false).
			if (mDeepScan != null && mDeepScan.registerCallback(mCallback) && mDeepScan.init() == 0) {
				return;
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
		Log.e(TAG, "Engine init failed");
		finish(false);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// If the service goes away mid-scan, the scan ends as not completed.
		finish(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// Drops messages meant for an earlier task that the engine threads still post after it
		// finished.
		if (sTask != this) {
			return true;
		}
		switch (msg.what) {
		case WHAT_READY:
			if (mQuick) {
				DeepScanService.scanInstalledApps(mDeepScan);
			} else {
				DeepScanService.scanAll(mDeepScan);
			}
			break;
		case WHAT_PROGRESS:
			ScanResult r = (ScanResult) msg.obj;
			// Only progress results in state 127 are checked as findings; the others still update
			// the percent and file name.
			if (r.state == 127) {
				putResult(r);
			}
			AVScanStatus.instance().percent = msg.arg1;
			sendMessage(msg.arg1, r.fileInfo.filePath);
			break;
		case WHAT_FINISHED:
			for (ScanResult result : (List<ScanResult>) msg.obj) {
				putResult(result);
			}
			// arg1 carries the callback's "more" flag; 0 marks the last batch and completes the
			// scan.
			if (msg.arg1 == 0) {
				finish(true);
			}
			break;
		}
		return true;
	}

	// 与AVScanTaskLite相同: 风险等级0, 1, 100不计, 每个文件只计一次
	private void putResult(ScanResult r) {
		if (r.riskClass != 0 && r.riskClass != 1 && r.riskClass != 100 && !mFound.containsKey(r.fileInfo.filePath)) {
			mFound.put(r.fileInfo.filePath, new VirusInfo(r));
		}
	}

	private void finish(boolean completed) {
		if (sTask != this) {
			return;
		}
		sTask = null;
		// Clears queued engine messages, so nothing already posted is handled after the task ends.
		mHandler.removeCallbacksAndMessages(null);
		try {
			if (mDeepScan != null) {
				mDeepScan.unregisterCallback(mCallback);
			}
			// unbindService throws if the bind never took effect, as after a failed bindService,
			// so the call is inside the try.
			mContext.unbindService(this);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		// Only a completed scan replaces the threat list, the safe flag and the saved time. A
		// stopped scan keeps the previous result, with the percent left at its last value.
		if (completed) {
			AVScanStatus status = AVScanStatus.instance();
			status.viruses.clear();
			status.viruses.addAll(mFound.values());
			status.issafe = mFound.isEmpty();
			status.pendingKill = !mFound.isEmpty();
			status.percent = 100;
			status.scantime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
			AVScanStatus.saveScanResult(mContext);
		}
		// running is cleared before the final broadcast, so a receiver handling 100 sees no scan
		// running and can start a new one.
		AVScanStatus.running.set(false);
		sendMessage(100, null);
	}

	private void sendMessage(int percent, String filename) {
		Bundle b = new Bundle();
		b.putInt("qav_key_progress", percent);
		b.putString("qav_key_filename", filename);
		// The closing message carries a null file name.
		SPIntentUtil.sendLocalBroadcast(mContext, "qav_scan_message", b);
	}
}
