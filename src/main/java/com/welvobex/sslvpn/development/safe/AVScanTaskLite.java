/*
 * Runs a malware scan through a bound scan service and reports what it finds in a popup. scan()
 * clears earlier results, binds the service and shows the popup. Once the service connects, the
 * callback is registered and the engine is initialized, and the engine's ready event starts either
 * an installed-apps scan or a full scan. Service callbacks are turned into messages on a
 * main-looper Handler, so scan start, reset, popup updates and teardown all run on the main
 * thread. Flagged files are deduplicated by path into a list that the popup also holds.
 */
package com.welvobex.sslvpn.development.safe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.welvobex.secmobi.safe.VirusInfo;
import com.qihoo.security.services.DeepScanService;
import com.qihoo.security.services.IDeepScan;
import com.qihoo.security.services.IScanCallback;
import com.qihoo.security.services.ScanProgress;
import com.qihoo.security.services.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVScanTaskLite implements Handler.Callback {
	public static final String TAG = "qvs";
	
	/**
	 * Distinct what-codes that handleMessage switches on; each service callback posts one of them
	 * to the main-thread handler.
	 */
	private static final int WHAT_SCAN_BEGIN = 14337351;
	private static final int WHAT_SCAN_STOP = 14337352;
	private static final int WHAT_SCAN_RESET = 14337353;
	private static final int WHAT_SCAN_RESULT = 14337354;
	private static final int WHAT_SCAN_PROGRESS = 14337355;

	public interface AntivirusListener {
		void onScanResult(int virusSize, boolean isQuickscan);
	}

	private Context				mContext				= null;
	private Handler				mHandler				= null;
	private AVScanPopup			mPopup					= null;

	private IDeepScan			mDeepScan				= null;
	private ServiceConnection	mSvcConn				= null;
	private IScanCallback		mCallback				= null;
	/**
	 * Set on each scan() call and read only in qvsScanBegin, once the engine reports ready.
	 */
	private boolean 			isQuickscan				= true;

	// Count for virus.
	private List<VirusInfo>		mVirusList				= null;
	/**
	 * Used only as a set of file paths, with every value an empty string, so a file reported by
	 * both onProgress and onFinished is counted once.
	 */
	private Map<String, String>	mVirusMap				= new HashMap<String, String>();

	public AVScanTaskLite(AntivirusListener listener) {
		// Passing this as the callback routes messages posted from binder threads to handleMessage
		// on the UI thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
		mVirusList = new ArrayList<VirusInfo>();
		mSvcConn = new ScanServiceConnection();
		mCallback = new QVScanCallbackStub();
		mPopup = new AVScanPopup(mVirusList, listener);
	}

	public boolean scan(Activity parent, boolean quickscan) {
		// Results from a previous scan are dropped so the count starts at zero. The application
		// context is kept because onScanResult later unbinds with the same context.
		mVirusList.clear();
		mVirusMap.clear();
		mContext = parent.getApplicationContext();
		isQuickscan = quickscan;
		try {
			Intent intent = new Intent(mContext, DeepScanService.class);
			// When binding is refused, scan() returns false before showing the popup. On success
			// the scan carries on asynchronously in onServiceConnected.
			if (!mContext.bindService(intent, mSvcConn, Context.BIND_AUTO_CREATE)) {
				Log.e(TAG, "Bind failed");
				return false;
			}
			// 弹出扫描框（模拟）
			mPopup.show(parent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			// removeMessages keeps at most one pending result message, and the 10 ms delay lets
			// onScanResult run teardown later. With the list empty, that dismisses the popup.
			mHandler.removeMessages(WHAT_SCAN_RESULT);
			mHandler.sendEmptyMessageDelayed(WHAT_SCAN_RESULT, 10);
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_SCAN_BEGIN:
			qvsScanBegin();
			break;
		case WHAT_SCAN_RESET:
			qvsScanReset();
			break;
		case WHAT_SCAN_RESULT:
			onScanResult();
			break;
		case WHAT_SCAN_PROGRESS:
			mPopup.updateProgress(msg.arg1, msg.obj);
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well; the plain Handler
		// built here adds nothing to it.
		return false;
	}

	private void onScanResult() {
		Log.i(TAG, "Scan finished, fund " + mVirusList.size() + " viruses");
		// The callback is unregistered before the service is unbound, so the service stops calling
		// this object while the binding still exists. Each step catches its own exception, so a
		// failure in one does not skip the next.
		if (null != mDeepScan && null != mCallback) { // 反注册回调函数
			try {
				mDeepScan.unregisterCallback(mCallback);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		if (null != mContext && null != mSvcConn) { // 解绑服务
			try {
				mContext.unbindService(mSvcConn);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		// An empty list closes the popup; otherwise the popup switches to clean mode, which works
		// on the gathered list.
		if (mVirusList.isEmpty()) {
			// 弹出扫描框（模拟）关闭
			mPopup.dismiss();
		} else {
			// 弹出扫描框（模拟）切换到clean模式
			mPopup.switchToClean();
		}
	}

	private class ScanServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, name.toShortString() + " disconnected.");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, name.flattenToString() + " connected!");
			mDeepScan = IDeepScan.Stub.asInterface(service); // 返回扫描接口
			// Registers the callback and initializes the engine. The scan itself starts only when
			// the engine later calls onReady.
			qvsScanInit(); // 注册回调函数,初始化
		}
	}

	private class QVScanCallbackStub extends IScanCallback.Stub {
		@Override
		public void onError(int engineId, String file, String error)
				throws RemoteException {
			Log.e(TAG, "[Crash] Engine:" + engineId + ", File:" + file
					+ ", Error:" + error);
		}

		@Override
		public void onReady() throws RemoteException {
			Log.i(TAG, "QVScanCallbackStub onReady");
			// Runs on a binder thread, so the scan start is posted to the main-thread handler.
			mHandler.sendEmptyMessage(WHAT_SCAN_BEGIN);
		}

		@Override
		public void onFinished(List<ScanResult> pending, boolean more)
				throws RemoteException {
			Log.i(TAG, "onFinished: pending = " + pending.size()
					+ ", hasMore = " + more);
			for (ScanResult r : pending) {
				putResult(r);
			}
			// Results can arrive in several batches, and only the batch with more == false ends
			// the scan and triggers teardown.
			if (!more) { //扫描结束
				mHandler.sendEmptyMessage(WHAT_SCAN_RESULT);
			}
		}

		@Override
		public void onProgress(ScanProgress sp) throws RemoteException {
			ScanResult r = sp.result;
			// Only progress results in state 127 are stored; putResult still filters them by risk
			// class and path.
			if (r.state == 127) {
				putResult(r);
			}
			// The handler passes arg1 as the percentage and obj as the current file path to the
			// popup.
			Message msg = mHandler.obtainMessage(WHAT_SCAN_PROGRESS); // 进度显示
			msg.arg1 = sp.percent;
			msg.obj = r.fileInfo.filePath;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onStop() throws RemoteException {
			Log.i(TAG, "Stopped.");
			// A stop only resets the engine; it does not unbind the service or close the popup.
			mHandler.sendEmptyMessage(WHAT_SCAN_RESET);
		}
	};

	private void qvsScanInit() {
		boolean registered = false;
		try {
			registered = mDeepScan.registerCallback(mCallback);
			if (!registered) {
				Log.e(TAG, "Register failed.");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
		// r starts at -1, so if registration fails or init throws, r stays non-zero and the scan
		// ends at once. For example, registerCallback returns false, init is skipped, r stays -1,
		// and WHAT_SCAN_RESULT is posted.
		int r = -1;
		if (registered) {
			try {
				if ((r = mDeepScan.init()) != 0) {
					Log.e(TAG, "Init error, r=" + r);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
		if (r != 0) {
			mHandler.sendEmptyMessage(WHAT_SCAN_RESULT);
		}
	}

	private void qvsScanReset() {
		// If reset throws, the -1 default makes the attempt log as a failure.
		int r = -1;
		try {
			r = mDeepScan.reset();
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
		if (r == 0) {
			Log.i(TAG, "Reset OK.");
		} else {
			Log.e(TAG, "Reset failed. r=" + r);
		}
	}

	private void qvsScanBegin() {
		if (isQuickscan) {
			Log.d(TAG,"scanInstalledApps");
			DeepScanService.scanInstalledApps(mDeepScan);
		} else {
			Log.d(TAG,"scanAll");
			DeepScanService.scanAll(mDeepScan);
		}
	}

	private void putResult(ScanResult r) {
		// Risk classes 0, 1 and 100 are never recorded. For example, two reports for the same path
		// with risk class 2 produce one VirusInfo.
		if (r.riskClass != 0
				&& r.riskClass != 1
				&& r.riskClass != 100
				&& !mVirusMap.containsKey(r.fileInfo.filePath)) {
			Log.d(TAG, r.fileInfo.filePath);
			mVirusMap.put(r.fileInfo.filePath, "");
			mVirusList.add(new VirusInfo(r));
		}
	}
}
