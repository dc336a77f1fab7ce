/*
 * A single background thread that runs pending downloads one at a time on itself: it takes the
 * next row from getPending, executes it, waits 200 ms, and exits when no row is left. On exit it
 * clears _instance, so the next startDownload creates a fresh thread.
 */
package com.welvobex.secmobi.download;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 循环查找数据库中等待下载的任务
 */
public class SPDownloadWorker extends Thread {
	private static SPDownloadWorker _instance = null;
	private AtomicBoolean mRunning = new AtomicBoolean();
	private Context mContext;
	private SPDownloadTask mTask = null;

	private SPDownloadWorker() {
	}

	public synchronized static void startDownload(Context context) {

		if (_instance == null) {
			_instance = new SPDownloadWorker();
			_instance.mContext = context;
			_instance.start();
		}
	}

	/**
	 * True only when the current task has this id.
	 */
	public static synchronized boolean stopTask(int id) {
		if (_instance != null
				&& _instance.mTask != null
				&& _instance.mTask.item().id == id) {
			_instance.mTask.stop();
			return true;
		} else {
			return false;
		}
	}

	public static synchronized void terminal() {

		if (_instance != null) {
			_instance.mRunning.set(false);
			if (_instance.mTask != null) {
				_instance.mTask.stop();
			}
		}
	}

	@Override
	public void run() {
		mRunning.set(true);
		while (mRunning.get()) {
			final DownItem item = SPDownloadManager.getPending(mContext);
			if (item != null) {
				mTask = new SPDownloadTask(mContext, item);
				mTask.execute();
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			} else {
				mRunning.set(false);
			}
		}
		synchronized (SPDownloadWorker.class) {
			// Cleared under the class lock that startDownload also holds.
			_instance = null;
		}
	}
}
