/*
 * Updates the antivirus data files through an update library while a cancellable progress dialog
 * is shown. update() shows the dialog and registers a receiver for the library's broadcasts,
 * restricted by a permission string. It then starts the update with extra parameters. The receiver
 * moves the dialog's progress, reopens the local database when a file-updated broadcast arrives,
 * and closes the dialog with a toast on completion, error or check-over. Any dismissal of the
 * dialog, whether by Back, Cancel or completion, unregisters the receiver, so broadcasts are
 * handled only while the dialog lives.
 */
package com.welvobex.sslvpn.development.safe;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.antivirus.update.UpdateCommand;
import com.qihoo.security.engine.cloudscan.SampleDetector;
import com.qihoo360.common.utils.NativeLoader;

import java.io.File;
import java.util.HashMap;

public class AVUpdateTaskLite implements DialogInterface.OnDismissListener {

	private static final String PROTECT_KEY = "qvs_sdk";
	/**
	 * The same permission is given to registerReceiver and to the update library's parameters.
	 * Only broadcasters holding it can reach the receiver.
	 */
	private static final String UPDATE_PERMISSION = "com.qihoo.antivirus.update.permission." + PROTECT_KEY;

	private Context				mContext				= null;
	private BroadcastReceiver	mReceiver				= null;
	private ProgressDialog		mDialog					= null;
	/**
	 * Set from the download-init broadcast and used only for logging.
	 */
	private int					mFileCount				= 0;

	public void update(Context context) {
		mDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		mDialog.setTitle("请稍候");
		mDialog.setMessage("升级病毒库中...");
		mDialog.setCancelable(true);// 用户可以使用"后退"键取消对话框
		mDialog.setCanceledOnTouchOutside(false);
		// Ties the receiver's registration to the dialog's lifetime through onDismiss.
		mDialog.setOnDismissListener(this);
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mDialog.show();

		// The application context is used for the receiver and for toasts, while the dialog keeps
		// the context it was built with.
		mContext = context.getApplicationContext();
		// 创建一个接收更新结果的广播接收者
		mReceiver = new UserUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.qihoo.antivirus.update.action.APK_PATCH_ERROR_E");
		filter.addAction("com.qihoo.antivirus.update.action.INSTALL_NOTICE_E");
		filter.addAction("com.qihoo.antivirus.update.action.UPDATE_NOTICE_E");
		filter.addAction("com.qihoo.antivirus.update.action.UPDATE_OVER_E");
		filter.addAction("com.qihoo.antivirus.update.action.APP_PROGRESS_E");
		filter.addAction("com.qihoo.antivirus.update.action.CONNECT_RETRY_E");
		filter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_BEGIN_E");
		filter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_END_E");
		filter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_INI_E");
		filter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_PROGRESS_E");
		filter.addAction("com.qihoo.antivirus.update.action.ERROR_E");
		filter.addAction("com.qihoo.antivirus.update.action.UPDATE_CHECK_OVER_E");
		filter.addAction("com.qihoo.antivirus.update.action.UPDATED_FILE_NOTIFY_E");
		// The receiver is registered before startUpdate so that early broadcasts are not missed.
		// The null scheduler means onReceive runs on the main thread.
		mContext.registerReceiver(mReceiver, filter, UPDATE_PERMISSION, null);

		// 执行升级操作
		updateImpl();
	}

	private void updateImpl() {
		// 设置额外参数
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("product", "partner_vdb");
		map.put("permission", UPDATE_PERMISSION);
		map.put("cid", "107289");
		// A non-zero return code means the update did not start. Only a toast and a log entry
		// follow, and the dialog and receiver remain until the dialog is dismissed.
		int rc = UpdateCommand.startUpdate(
				mContext,
				3,
				"1.0.0.1001", map);

		if (rc != 0) {
			// 启动更新失败,显示对应的错误信息
			Toast.makeText(mContext, "升级失败", Toast.LENGTH_SHORT).show();
			Log.i("qvs", "startUpdate failed: " + rc);
		} else {
			Log.i("qvs", "Update begin...");
		}
	}

	/**
	 * Can run more than once, for example on update-over and on check-over. Because mDialog is
	 * cleared after the first dismissal, later calls only show their message. A null or empty
	 * message shows no toast.
	 */
	private void onUpdateOver(String message) {
		// 更新失败或者更新完成时关闭对话框
		if (mDialog != null && mDialog.isShowing()) {
			if (mDialog != null && mDialog.isShowing()) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
				}
			}
			mDialog = null;
		}

		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// Without a stored context there is nothing to unregister from.
		if (mContext == null) {
			return;
		}
		if (null != mReceiver) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Log.i("qvs", "", e);
			}
			// Clearing the field means a second dismissal does not unregister again. Any exception
			// from unregistering, such as for a receiver not registered, is only logged.
			mReceiver = null;
		}
	}

	/**
	 * 接收更新状态的广播接收者
	 */
	private class UserUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			// 用于开发人员调试使用
			Log.i("qvs", "UpdateReceiver action=" + action);

			// Actions are matched against the strings registered in update(); an action matching
			// none of them is only logged.
			if ("com.qihoo.antivirus.update.action.UPDATED_FILE_NOTIFY_E".equals(action)) {
				// 升级文件已更新，加载病毒库
				updateVirusDb(context);
			} else if ("com.qihoo.antivirus.update.action.UPDATE_NOTICE_E".equals(action)) {
				Log.i("qvs", "UpdateReceiver Update notice.");
			} else if ("com.qihoo.antivirus.update.action.INSTALL_NOTICE_E".equals(action)) {
				Log.i("qvs", "UpdateReceiver Install notice.");
			} else if ("com.qihoo.antivirus.update.action.UPDATE_OVER_E".equals(action)) {
				onUpdateOver("更新完成");
				Log.i("qvs", "UpdateReceiver percent 100%");
			} else if ("com.qihoo.antivirus.update.action.APP_PROGRESS_E".equals(action)) {
				long current = intent.getLongExtra("current", 0);
				long total = intent.getLongExtra("total", 0);
				// Progress is ignored when the total is unknown (zero or less) or when current
				// exceeds total. For example, current 512 and total 2048 set the dialog to
				// 512/2048 and log 25 %.
				if (total <= 0 || current > total) {
					// 不进行处理
				} else {
					// 显示百分比
					if (null != mDialog) {
						mDialog.setProgress((int) current);
						mDialog.setMax((int) total);
					}
					Log.i("qvs", "UpdateReceiver percent: "
							+ (int) (current * 100 / total) + " %");
				}
			} else if ("com.qihoo.antivirus.update.action.CONNECT_RETRY_E".equals(action)) {
				Log.i("qvs", "UpdateReceiver Connect retry.");
			} else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_BEGIN_E".equals(action)) {
				// 单个文件下载前通知
				String filepath = intent.getStringExtra("data_file_path");
				Log.i("qvs", "UpdateReceiver Download data file:" + filepath);
			} else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_END_E".equals(action)) {
				// 单个文件下载结束，不处理
			} else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_INI_E".equals(action)) {
				// 开始下载时通知文件个数
				mFileCount = intent.getIntExtra("data_file_count", 0);
				Log.i("qvs", "UpdateReceiver Data file count:" + mFileCount);

			} else if ("com.qihoo.antivirus.update.action.DATA_FILE_PROGRESS_E".equals(action)) {
				// 下载进度，不处理
			} else if ("com.qihoo.antivirus.update.action.APK_PATCH_ERROR_E".equals(action)) {
				Log.i("qvs", "UpdateReceiver Apk patch error");
			} else if ("com.qihoo.antivirus.update.action.ERROR_E".equals(action)) {
				// 更新出错
				String error = intent.getStringExtra("error_code");
				// If the broadcast carries no error_code extra, the string concatenation shows it
				// as null.
				onUpdateOver("更新失败：error=" + error);
				Log.i("qvs", "UpdateReceiver Update error:" + error);
			} else if ("com.qihoo.antivirus.update.action.UPDATE_CHECK_OVER_E".equals(action)) {
				// 检测更新完成时广播该信息
				String version = intent.getStringExtra("data_file_version");
				onUpdateOver("已更新到：" + version);
				Log.i("qvs", "UpdateReceiver Update check over, data file version:"
						+ version);
			}
		}
	}

	private static void updateVirusDb(Context context) {
		// Both paths lie in the app's private files directory, and the "ave" directory is created
		// if it is missing. If the avedb.zip archive is absent, the method returns without loading
		// or opening anything.
		File database = context.getFileStreamPath("ave");
		if (!database.exists()) {
			database.mkdir();
		}

		// Load native libraries
		String archive = context.getFileStreamPath("avedb.zip").getAbsolutePath();
		if (!(new File(archive)).exists()) {
			return;
		}
		// The library is loaded only once the archive exists, before the OpenDatabase call whose
		// return value is logged.
		NativeLoader.load(context, "cloudscan-1.0.3");
		Log.i("qvs", "OpenDatabase: " + archive + " result: "
				+ SampleDetector.OpenDatabase(archive, database.getAbsolutePath(), "360"));
	}
}
