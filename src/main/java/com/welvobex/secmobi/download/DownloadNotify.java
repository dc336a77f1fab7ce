/*
 * create() must run before notify or cancel, because it sets the application context and the
 * notification manager; on Android 8 and later it also registers the low-importance "download"
 * channel. notify() builds one notification from the intent's extras and posts it under the given
 * id. A tap opens UserDownListActivity with the extra bundle as its extras.
 */
package com.welvobex.secmobi.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows the download progress notification. Extras of notify(): sec.s.param.notify.id (int),
 * .title, .msg, .progress (int, optional), .extra (Bundle, handed to the download list on a tap).
 */
public class DownloadNotify {
	private static final String CHANNEL_ID = "download";
	private Context mContext;
	private NotificationManager mManager;

	public void create(Context context) {
		mContext = context.getApplicationContext();
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance shows the notification without sound.
			mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	public void cancel(int id) {
		mManager.cancel(id);
	}

	public void notify(Intent intent) {
		// A missing id falls back to 0. Posting again with the same id replaces the earlier
		// notification, so repeated progress updates for one download update a single entry.
		int id = intent.getIntExtra("sec.s.param.notify.id", 0);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(intent.getStringExtra("sec.s.param.notify.title"))
				.setContentText(intent.getStringExtra("sec.s.param.notify.msg"))
				.setOnlyAlertOnce(true)
				.setAutoCancel(true);
		if (intent.hasExtra("sec.s.param.notify.progress")) {
			// The maximum is 100, so the progress extra is a percentage. The bar is determinate.
			builder.setProgress(100, intent.getIntExtra("sec.s.param.notify.progress", 0), false);
		}
		Intent open = new Intent(mContext, UserDownListActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extra = intent.getBundleExtra("sec.s.param.notify.extra");
		if (extra != null) {
			open.putExtras(extra);
		}
		// The notification id doubles as the request code, so each notification gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
		// id.
		builder.setContentIntent(PendingIntent.getActivity(mContext, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		mManager.notify(id, builder.build());
	}
}
