/*
 * Posts a notification that opens the activity class cls when tapped, optionally carrying extras.
 * The NotificationManager is kept in a static field from the first call, and every notification
 * uses R.string.app_name as its ID, so each new one replaces the one shown before. cancel removes
 * all of this app's notifications and does nothing if notice was never called.
 */
package com.welvobex.sslvpn.development.tool;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.zxing.R;

public class Notice {
    private static NotificationManager notificationManager;

	public static void notice(Context context, String title,String content, Class<?> cls){
		notice(context, title, content,cls,null);
	}
    
    @SuppressWarnings("deprecation")
	public static void notice(Context context, String title,String content, Class<?> cls, Bundle bundle){
    	if(notificationManager == null)
    		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Intent intent = new Intent(context, cls);
    	if(bundle != null)
    		intent.putExtras(bundle);
    	// If cls is already in the task, the activities above it are cleared and that instance
    	// receives the intent instead of a new one starting.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras are
    	// replaced by each call's.
    	PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    	notificationBuilder.setContentTitle(title)
    					.setContentText(content);
    	String tickerText =context.getResources().getString(R.string.app_name);
    	notificationBuilder.setTicker(tickerText);
    	
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setSmallIcon(com.esg360.vpnclient.R.drawable.notification_logo);
		} else {
			notificationBuilder.setSmallIcon(com.esg360.vpnclient.R.drawable.notification_logo_l);
		}
		
		try {
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(),com.esg360.vpnclient.R.drawable.ic_launcher);
			notificationBuilder.setLargeIcon(icon);
		} catch (Exception e) {
		}
    	// Auto-cancel is off, so the notification stays after a tap until cancel is called.
    	notificationBuilder.setWhen(System.currentTimeMillis())
    					.setAutoCancel(false);
    	
    	notificationBuilder.setContentIntent(pIntent);
    	notificationManager.notify(R.string.app_name, notificationBuilder.build());
    }
    
    public static void cancel(){
    	if(notificationManager != null){
    		notificationManager.cancelAll();
    	}
    }
    
    
}
