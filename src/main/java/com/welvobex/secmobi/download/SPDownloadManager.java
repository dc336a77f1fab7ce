/*
 * Static entry point for the download feature. Each state or progress change is written to
 * DownloadDB, announced by a local broadcast carrying an action, an id and, when present, the
 * item, and mirrored in one shared notification. Pause, resume and delete look rows up by id.
 * Resume rewrites the row's state and then starts the intent service, whose doer starts
 * SPDownloadWorker. The worker takes rows through getPending and runs each as an SPDownloadTask,
 * which reports back through updateProgressOrState and update.
 */
package com.welvobex.secmobi.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvobex.sslvpn.development.utils.Util;
import com.secure.comm.SPLog;
import com.secure.comm.utils.SPIntentUtil;
import com.secure.sportal.service.SPIntentService;

import java.io.File;
import java.util.Locale;

public class SPDownloadManager {
	/**
	 * Shared logger, also used by SPDownloadTask for its own messages.
	 */
	public static final SPLog LOG = SPLog.getLogp("dm");

	/** 消息名称 */
	public static final String BROADCAST = "msg.download.name";
	/**
	 * The four action values travel in FIELD_ACTION so one receiver of BROADCAST can tell them
	 * apart; FIELD_DATA is present only when an item was passed, so ACTION_DELETE broadcasts carry
	 * no data.
	 */
	public static final String ACTION_ADD = "action.download.add";
	public static final String ACTION_DELETE = "action.download.delete";
	public static final String ACTION_UPDATE = "action.download.update";
	public static final String ACTION_UPDATE_STATUS = "action.download.update_status";
	public static final String FIELD_ACTION = "field.download.action";
	public static final String FIELD_ID = "field.download.id";
	public static final String FIELD_DATA = "field.download.data";

	/**
	 * Created on the first notify call and reused afterwards.
	 */
	private static DownloadNotify _notify = null;
	/**
	 * Held by resumeDownload and pauseDownload, which are also synchronized on the class.
	 */
	private static Object _lock = new Object();

	private SPDownloadManager(){ }

	//--------------------------------------------------------------------------------------------------------

	public static void sendBroadcast(Context context, String action, int id, DownItem item) {
		// FIELD_ID is always set, so receivers can act on the id even when FIELD_DATA is absent.
		Bundle b = new Bundle();
		b.putString(FIELD_ACTION, action);
		b.putInt(FIELD_ID, id);
		if (item != null) {
			b.putParcelable(FIELD_DATA, item);
		}
		SPIntentUtil.sendLocalBroadcast(context, BROADCAST, b);
	}

	private static SPIntentService.Doer doer = null;
	public static void startDownloadService(Context context) {
		// The doer is registered once under this class's name; later calls only trigger the action
		// again.
		if (doer == null) {
			doer = new SPIntentService.Doer() {
				@Override
				public void onHandleIntent(Context context, Intent intent) {
					// The worker keeps this context for its whole loop, so the application context
					// is passed.
					SPDownloadWorker.startDownload(context.getApplicationContext());
				}
			};
			SPIntentService.putDoer(SPDownloadManager.class.getName(), doer);
		}
		SPIntentService.performAction(context, SPDownloadManager.class.getName(), null);
	}

	/**
	 * All download notifications use the single id 121, so each call replaces the previous one and
	 * a null item, or an item in state 3, clears it. The notifier is created on first use.
	 */
	private static void notify(Context context, DownItem item, String msg) {
		if (_notify == null) {
			_notify = new DownloadNotify();
			_notify.create(context);
		}

		if (item == null) {
			_notify.cancel(121);
		} else {
			// States 3, 4, 2 and 11 get their own titles; every other state falls to the progress
			// check.
			String title = "", content = "";
			if (item.downstat == 3) {
				_notify.cancel(121);
				return;
			} else if (item.downstat == 4) {
				title = "下载失败";
				// A msg of "timeout" gives "timeout, 请重试"; an empty msg gives "请重试".
				content = TextUtils.isEmpty(msg) ? "" : msg + ", ";
				content += "请重试";
			} else if (item.downstat == 2) {
				title = "下载暂停";
				content = item.name;
			} else if (item.downstat == 2) {
				title = "下载已取消";
				content = item.name;
			} else if (item.downstat == 11) {
				title = "下载完成";
				content = content + " 100%";
			} else if (item.progress < 100) {
				title = "下载中";
				if (item.progress >= 0) {
					content = item.name + "：" + item.progress + "%";
				}
				content = TextUtils.isEmpty(msg) ? content : msg;
			} else {
				title = "下载完成";
				content = content + " 100%";
			}
			final Intent intent = new Intent();
			intent.putExtra("sec.s.param.notify.id", 121);
			intent.putExtra("sec.s.param.notify.title", title);
			if (!TextUtils.isEmpty(content)) {
				intent.putExtra("sec.s.param.notify.msg", content);
			}
			// A progress of -1 is left out, so the notifier receives no progress extra.
			if (item.progress >= 0) {
				intent.putExtra("sec.s.param.notify.progress", item.progress);
			}
			Bundle b = new Bundle();
			b.putParcelable("item", item);
			intent.putExtra("sec.s.param.notify.extra", b);
			_notify.notify(intent);
		}
	}

	/**
	 * 恢复失败的下载任务。
	 * @param context
	 */
	public static void recovery(Context context) {
		LOG.v("SPDownloadManager.recovery");
		// Restores failed downloads through DownloadDB.recovery.
		new DownloadDB(context).recovery();
	}
	/**
	 * 添加下载。
	 * @param context
	 * @param url 要添加的下载任务的url
	 * @param startAtOnce 是否立刻启动下载
	 * @param onAddListener 添加结束监听器
	 */
	public static void add(Context context, String url, boolean startAtOnce, SPAddDownloadTask.OnAddListener onAddListener) {
		LOG.v("SPDownloadManager.add url=%s", url);
		// startAtOnce is handed to the task as 1 or 0.
		new SPAddDownloadTask(context.getApplicationContext(), url, onAddListener).execute(startAtOnce ? 1 : 0);
	}
	/**
	 * 删除下载
	 * @param context
	 * @param id 下载项目的唯一ID
	 * @param removeFile 是否同时删除已完成的文件（未完成的文件总是删除）
	 */
	public static void delete(Context context, int id, boolean removeFile) {
		LOG.v("SPDownloadManager.delete");
		DownloadDB db = new DownloadDB(context);
		final DownItem item = db.queryDownById(id);
		if (item != null) {
			// stopTask returns true only when this id is the task the worker is running, and only
			// then is the notification cleared.
			if (SPDownloadWorker.stopTask(id)) {
				notify(context, null, "");
			}
			db.deleteDownload(id);
			// A finished file (state 11) is kept unless removeFile is set; files in any other
			// state are always removed.
			if (removeFile || item.downstat != 11) {
				new File(item.path_local).delete();
			}
			sendBroadcast(context, ACTION_DELETE, id, null);
		}
	}
	public static void deleteByURL(Context context, String url, boolean removeFile) {
		LOG.v("SPDownloadManager.deleteByURL url=%s", url);
		// The URL is escaped with DownloadDB.urlFieldEscape before being placed in the where
		// clause; each matching row goes through delete, so each sends its own ACTION_DELETE
		// broadcast.
		final String where = String.format(Locale.getDefault(), "`url`='%s'", DownloadDB.urlFieldEscape(url));
		final DownloadDB db = new DownloadDB(context);
		for (DownItem di : db.queryAll(where)) {
			delete(context, di.id, removeFile);
		}
	}
	public synchronized static boolean resumeDownload(Context context, int id) {
		synchronized (_lock) {
			LOG.v("SPDownloadManager.resumeDownload");
			final DownItem item = new DownloadDB(context).queryDownById(id);
			// Resume is refused for a missing row, a running one (1), a finished one (11) or one
			// already in state 0; paused (2) and failed (4) rows pass.
			if (item == null || item.downstat == 1
					|| item.downstat == 11
					|| item.downstat == 0) {
				return false;
			}
			// The row is set to state 0 with progress -1 before the worker is started.
			updateProgressOrState(context, item.name, id, -1, 0, "");
			// 启动下载服务
			startDownloadService(context);
			return true;
		}
	}
	public synchronized static boolean pauseDownload(Context context, int id) {
		synchronized (_lock) {
			LOG.v("SPDownloadManager.pauseDownload");
			final DownItem item = new DownloadDB(context).queryDownById(id);
			// Only a running (1) or state-0 row can be paused.
			if (item == null || (item.downstat != 1
					&& item.downstat != 0)) {
				return false;
			}
			// State 2 is written before the task is stopped; the task then finds mRunning cleared
			// and records 2 itself when it finishes.
			updateProgressOrState(context, item.name, id, -1, 2, "");
			SPDownloadWorker.stopTask(id);
			return true;
		}
	}
	/**
	 * 更新下载。
	 * @param context
	 * @param item 更新的item内容，必须包含id字段
	 */
	public static void update(Context context, DownItem item) {
		LOG.v("SPDownloadManager.update id=%d, state=%d", item.id, item.downstat);
		// playtime is the current time in whole seconds, truncated to int.
		item.playtime = (int)(System.currentTimeMillis() / 1000);
		new DownloadDB(context).update(item);
		sendBroadcast(context, ACTION_UPDATE, item.id, item);

		notify(context, item, "");
	}
	public static void updateProgressOrState(Context context, String name, int id, int progress, int downstat, String msg) {
		LOG.v("SPDownloadManager.updateProgressOrState name=%s, id=%d, progress=%d, state=%d", name, id, progress, downstat);
		// This DownItem carries only id, name, time, progress and state; it feeds the broadcast
		// and the notification, and its other fields keep their defaults.
		DownItem item = new DownItem();
		item.id = id;
		item.name = name;
		item.playtime = (int)(System.currentTimeMillis() / 1000);
		item.progress = progress;
		item.downstat = downstat;
		new DownloadDB(context).updateProgressOrState(id, item.playtime, item.progress, downstat);
		sendBroadcast(context, ACTION_UPDATE_STATUS, item.id, item);

		notify(context, item, msg);

		// The file is opened only when the row has auto_open > 0 and this call carried progress
		// 100. The final report from SPDownloadTask.execute repeats state 11 with progress -1, so
		// it does not open the file a second time. Any exception here is caught and ignored.
		if (item.downstat == 11) {
			try {
				DownloadDB db = new DownloadDB(context);
				DownItem di = db.queryDownById(id);
				if (di.auto_open > 0 && progress == 100) {
					File file = new File(di.path_local);
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, Util.getMimeType(uri.toString()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 获取一个下载任务。
	 * @param context
	 */
	public static DownItem getPending(Context context) {
		LOG.v("SPDownloadManager.getPending");
		// Returns one matching row, the one with the earliest downtime.
		return new DownloadDB(context).queryOne("`duration`=0 ORDER BY `downtime`");
	}
}
