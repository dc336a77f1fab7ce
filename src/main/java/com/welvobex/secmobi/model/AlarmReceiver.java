package com.welvobex.secmobi.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Enabled by MqttService.stop(ctx, true): the repeating alarm brings the MQTT service back.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("repeating".equals(intent.getAction())) {
			Log.d("AlarmReceiver", "restart MqttService");
			MqttService.start(context.getApplicationContext(), null);
		}
	}
}
