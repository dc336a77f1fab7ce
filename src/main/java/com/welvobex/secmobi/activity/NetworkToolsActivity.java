/*
 * Shows a screen of log and network tools: upload the core log, share it through the system share
 * sheet, open the connectivity or service diagnosis screens, or go back. Sharing flushes the log
 * and then starts a worker thread. The thread deletes earlier "vpn-android-" files from the share
 * directory, appends the backup log and then the current log into one new timestamped file, and
 * turns that file into a Uri. The thread posts the Uri to MyHandler on the main thread, which
 * opens a chooser, or shows a failure toast when no file was written.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.ConnectiveActivity;
import com.welvobex.sslvpn.DiagnosisActivity;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.comm.utils.SPFileUtil;
import com.secure.comm.utils.SPLogUtil;
import com.secure.sportal.sdk.SPVPNTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NetworkToolsActivity extends Activity {
	private MLog mLog = new MLog("NetworkToolsActivity");
	private LinearLayout linear_upload = null ;
	private LinearLayout linear_share = null ;
	private LinearLayout linear_diagnosis = null ;
	private LinearLayout linear_services = null ;
	private ImageView img_back = null;
	private static final int MSG_END = 2423 ;
	/**
	 * Ends in "/" so shareFile can append a bare file name, and delTmpFiles lists the same
	 * directory to remove earlier copies.
	 */
	private static String LOG_SHARE_PATH = SPFileUtil.getSdCardPath() + "/" ;
	private static final String LOG_NAME = "vpncore.log";
	private static final String LOG_NAME_BACKUP = "vpncore.log.1";
	private boolean islogin = false ;
	private String ticket = "" ;
	private MyHandler mHandler ;
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Language.setLocale(newBase));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_tools);
		mHandler = new MyHandler(this);
		// Defaults to true when the extra is missing, so a caller that omits it gets the logged-in
		// layout and a ticket read from PublicData; false hides the services entry and leaves
		// ticket empty for uploads.
		islogin = getIntent().getBooleanExtra("islogin",true);
		linear_upload = (LinearLayout)findViewById(R.id.linear_log_upload);
		linear_share = (LinearLayout)findViewById(R.id.linear_log_share);
		linear_diagnosis = (LinearLayout)findViewById(R.id.linear_chekc_network);
		linear_services = (LinearLayout)findViewById(R.id.linear_services_details);
		img_back = (ImageView)findViewById(R.id.img_back);
		if(islogin) {
			ticket = PublicData.userData.getLoginResponse().getStringTicket();
		} else {
			linear_services.setVisibility(View.GONE);
		}
		if (GlobalApp.isOemJtyh()) {
			linear_upload.setVisibility(View.GONE);
		}
		linear_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPLogUtil.uploadLogcat(NetworkToolsActivity.this, GlobalApp.log_path, GlobalApp.login_data.server_addrs,
						GlobalApp.login_data.server_port, GlobalApp.login_data.username, ticket);
			}
		});
		linear_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFile();
			}
		});
		linear_diagnosis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NetworkToolsActivity.this,ConnectiveActivity.class);
				startActivity(intent);
			}
		});
		linear_services.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NetworkToolsActivity.this,DiagnosisActivity.class);
				startActivity(intent);
			}
		});
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	public void shareFile() {
		// Built on the UI thread before the worker starts, so the timestamp in the name marks the
		// tap, not the end of the copy.
		final String logfile = LOG_SHARE_PATH + log_filename();
		final String log_backup = GlobalApp.log_path + LOG_NAME_BACKUP;
		final String log_path = GlobalApp.log_path + LOG_NAME;
		SPVPNTool vpnTool = new SPVPNTool();
		// Flushes first so that lines still buffered by the VPN core reach vpncore.log before the
		// worker reads it.
		vpnTool.setLogFlush();
		mLog.d("shareFile is " + logfile);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs before the new file is written; the new name also starts with
				// "vpn-android-", but the file does not exist yet, so only copies from earlier
				// shares are deleted.
				delTmpFiles("vpn-android-");
				if (new File(log_backup).exists()) {
					mLog.d("read backup log file " + log_backup);
					// The backup log is appended first and the current log second, so the shared
					// file holds both in that order.
					SPFileUtil.appendFile(logfile, SPFileUtil.readFile(log_backup));
				}
				mLog.d("read log file " + log_path);
				SPFileUtil.appendFile(logfile, SPFileUtil.readFile(log_path));
				Uri uri = null;
				File file = new File(logfile);
				// If neither append produced the file, uri stays null and the handler shows the
				// share_fail toast instead of a chooser.
				if (file.exists()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(NetworkToolsActivity.this,
								"com.esg360.vpnclient.fileProvider", file);
					} else {
						uri = Uri.fromFile(file);
					}
					mLog.i("phone sdk is " + Build.VERSION.SDK_INT + ", shareFile uri is => " + uri.toString());
				}
				// The Message carries the Uri to mHandler, which was created in onCreate on the
				// main thread, so the chooser starts on the UI thread.
				Message msg = Message.obtain();
				msg.what = MSG_END;
				msg.obj = uri;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	private String log_filename() {
		// For example, with server_addrs "srv" and username "u1" the name is "vpn-android-srv-u1-"
		// plus the yyyyMMdd_HHmmss time and ".txt"; an empty server or user is left out together
		// with its dash.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date(System.currentTimeMillis());
		String username = GlobalApp.login_data.username;
		String fileName = "";
		if (!TextUtils.isEmpty(GlobalApp.login_data.server_addrs)) {
			if (!TextUtils.isEmpty(username)) {
				fileName = "vpn-android-" + GlobalApp.login_data.server_addrs + "-" + username + "-" + formatter.format(date) + ".txt";
			} else {
				fileName = "vpn-android-" + GlobalApp.login_data.server_addrs  + "-" + formatter.format(date)  + ".txt";
			}
		} else {
			if (!TextUtils.isEmpty(username)) {
				fileName = "vpn-android-" + username + "-" + formatter.format(date) + ".txt";
			} else {
				fileName = "vpn-android-" + formatter.format(date) + ".txt";
			}
		}
		return fileName;
	}
	// 清除日志及前缀
	public void delTmpFiles(String prefix) {
		File f = new File(LOG_SHARE_PATH);
		File fa[] = f.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read; then nothing
		// is deleted.
		if (fa == null) {
			return;
		}
		for (int i = 0; i < fa.length; i++) {
			File fs = fa[i];
			String fullPath = LOG_SHARE_PATH + fs.getName();
			// Every entry whose path contains the prefix is deleted; the result of delete is
			// ignored, so a file that cannot be removed stays without any error.
			if (fullPath.contains(prefix)) {
				fs = new File(fullPath);
				fs.delete();
			}
		}
	}
	/**
	 * Holds the activity through a WeakReference, so a message still queued from the worker thread
	 * does not keep a finished activity in memory.
	 */
	private static class MyHandler extends Handler {
		private  WeakReference<NetworkToolsActivity> mActivity;
		public MyHandler(NetworkToolsActivity activity) {
			mActivity = new WeakReference<NetworkToolsActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_END) {
				Uri uri = (Uri)msg.obj;
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("text/plain");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The receiving app needs this read grant to open a FileProvider content Uri;
					// NEW_TASK is set on the same intent.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mActivity.get().startActivity(Intent.createChooser(intent, mActivity.get().getResources().getString(R.string.share_file)));
				} else {
					Toast.makeText(mActivity.get().getApplicationContext(), mActivity.get().getResources().getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
