/*
 * Runs a background worker that keeps a native device-management session open through DMJni and
 * acts on commands that come back from it. The static start() and stop() calls drive the Android
 * service through a status integer kept in the "mqttDB" preferences: STATUS_START while the worker
 * starts up, STATUS_LOOP while it polls, and STATUS_STOP otherwise. The worker loop runs only
 * while the stored value stays STATUS_LOOP. Each 2 s poll posts its result to a main-thread
 * Handler, which runs doJniCmd on any command text waiting in JniMsg, and also feeds
 * checkPhoneLost, which erases the virtual space after too long without contact.
 */
package com.welvobex.secmobi.model;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.comm.utils.SPDeviceUtil;
import com.secure.sportal.jni.SPLibBridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service {
	private static final String LOG = "MqttService";
	/**
	 * The worker puts this in msg.obj in place of the poll result after a restart, which tells the
	 * handler to clear restartStr.
	 */
	private static final int NULL_RESTARTSTR = 87654;
	private static final int THREAD_LOOP_RET = 34679;
	/**
	 * Request codes passed to dm.request; they are separate from the stored STATUS_* values.
	 */
	private static final int STOP  = 2;
	private static final int START = 0;
	private static final int LOOP = 1;
	public static final int STATUS_STOP = 1;
	public static final int STATUS_START = 2;
	public static final int STATUS_LOOP = 3;

	/**
	 * Counts start() calls ignored while the status is STATUS_START. The first such call is
	 * skipped and the second goes through: 0<1 returns, then 1<1 falls through and resets the
	 * count to 0.
	 */
	private static int skippedStarts = 0;
	/**
	 * Command JSON read by doJniCmd, which sets it back to null on every path past its null check,
	 * so each message is handled once.
	 */
	public static String JniMsg = null;
	/**
	 * Server parameters that start() leaves for a running worker. The worker restarts the session
	 * with them on its next pass, and the handler then clears them.
	 */
	private static String restartStr = null;
	private Handler serviceHandler = null;
	private DeviceManagerControl dMControl = null;
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Seconds of failed polls, persisted as "LostTime" so the count survives service restarts; 0
	 * also makes the worker reload it from preferences.
	 */
	private long lostTimeCount = 0;
	private int eraseOnTimeout = 0;

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(LOG, "onBind");
		return null;
	}
	
	private static SharedPreferences statusPrefs = null;
	private static SharedPreferences.Editor statusEditor = null;
	/**
	 * The preferences and editor are cached statically, and commit() writes synchronously, so the
	 * worker thread's next getStatus sees the new value.
	 */
	public static void setStatus(Context context, int status) {
		if(statusPrefs == null)statusPrefs = context.getSharedPreferences("mqttDB", MODE_PRIVATE);
		if(statusEditor == null)statusEditor  = statusPrefs.edit();
		statusEditor.putInt("Status", status);
		statusEditor.commit();
	}
	
	/**
	 * An unset status reads as STATUS_STOP. A status first read, not set, in this process was left
	 * by an earlier one, whose worker is gone, so it reads as STATUS_STOP too.
	 */
	private static int getStatus(Context context) {
		if(statusPrefs == null)setStatus(context, STATUS_STOP);
		return statusPrefs.getInt("Status", STATUS_STOP);
	}
	
	public static void start(Context context, String newMqtt) {
		// When mqtt_enable is off, nothing is started and newMqtt is dropped.
		if(!GlobalApp.mqtt_enable) return;
		int mqttStatus = getStatus(context);
		Log.d(LOG, "service runing status is " + mqttStatus);
			
		// A polling worker is not started again; a non-null newMqtt is queued for it, and a null
		// one leaves any queued value in place.
		if(mqttStatus == STATUS_LOOP) {
			if(newMqtt != null) {
				Log.d(LOG, "init new mqttServer => " + newMqtt);
				restartStr = newMqtt;
			}
			return;
		} else if(mqttStatus == STATUS_START && skippedStarts++ < 1) {
			return;
		}
		
		skippedStarts = 0;
		Log.e(LOG, "starting MqttService...");
		Intent serviceIntent = new Intent(context, MqttService.class);
		try {
			// startService can throw, for instance when the app may not start services from the
			// background; the error is only printed.
			context.startService(serviceIntent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void stop(Context context, boolean clock) {
		if(!GlobalApp.mqtt_enable) {
			Log.d(LOG, "mqtt is off, stop MqttService exit");
			return;
		}
		
		Log.e(LOG, "stop MqttService...");
		// Writing STATUS_STOP is what ends the worker. stopService does not touch the thread,
		// which leaves its loop at the next status check, within about 2 s.
		setStatus(context, STATUS_STOP);
		if(clock) {
			startMqttAlarm(context);
		}
		Intent i = new Intent(context, MqttService.class);
		try {
			context.stopService(i);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(LOG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(LOG, "onStartCommand");
		
		// Created once per service instance on the main looper, so doJniCmd and its Toasts run on
		// the main thread.
		if(serviceHandler == null) {
			serviceHandler = new Handler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					// Messages other than poll results count as result 0.
					int result = (msg.what == THREAD_LOOP_RET) ? (Integer)msg.obj : 0;
					if(result == NULL_RESTARTSTR) {
						restartStr = null;
					}

					doJniCmd(getApplication());
				}
			};
		}
		// Set before the thread starts, so start() calls made during startup are mostly skipped
		// and the thread can move the status to STATUS_LOOP.
		setStatus(getApplicationContext(), STATUS_START);

		new MqttThread().start();
		// The system does not recreate the service on its own after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG, "onDestroy");
		super.onDestroy();
	}
	
	public static boolean isMqttRun(Context context) {
		String className = "com.welvobex.secmobi.model.MqttService";
		if(TextUtils.isEmpty(className) || (context == null)) return false;

		ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(100);
		Iterator<ActivityManager.RunningServiceInfo> it = serviceList.iterator();
		
		while(it.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = it.next();
			if(className.equals(runningServiceInfo.service.getClassName())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Builds the session parameters from the first host returned by findHost(1). Returns null when
	 * no host or login record exists, and the worker then falls back to its built-in parameters.
	 */
	public String getJniParamFromDB(Context context) {
		ArrayList<String> vpnaddrDatas = new ArrayList<String>();
        if (context == null){
            return null;
        }

		Log.d(LOG, "getJniParamFromDB...");
        vpnaddrDatas.clear();
        LoginInfoDB loginInfoDB = LoginInfoDB.getInstance(context);
        vpnaddrDatas = loginInfoDB.findHost(1);
        if (vpnaddrDatas == null) {
        	Log.e(LOG, "vpnaddrDatas is null");
        	return null;
        }
        
        if (vpnaddrDatas.isEmpty()) {
        	Log.e(LOG, "vpnaddrDatas is empty");
        	return null;
        }

        int size = vpnaddrDatas.size();
        Log.d(LOG, "vpnaddrDatas size="+size);
        if (size < 1) return null;
        
        LoginInfo loginInfo = loginInfoDB.findByHost(vpnaddrDatas.get(0));
        if(loginInfo == null) {
        	Log.e(LOG, "loginInfo is null");
        	return null;
        }
        
        String host = loginInfo.getHost();
        int port = loginInfo.getPort();
        // On this build variant a stored host "vpn.example@2" becomes "vpn.example".
        if(GlobalApp.isOemZsh() && host.indexOf("@")!=-1){
            Log.d(LOG, "reslove addr is "+host);
            String[] vpn_addrs = host.split("@");
            if (vpn_addrs.length>0){
                Log.d(LOG, "split item is "+vpn_addrs[0]);
                host = vpn_addrs[0];
            }
        }

		Log.e(LOG, "get host:port =>" + host + ":" + port);
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("servername", host);
			json.put("serverport", port);
			json.put("id",       SPDeviceUtil.getDeviceInfo(getApplicationContext()).get("devid"));
			// keep_alive is 150 here, while the fallback parameters in MqttThread use 240.
			json.put("keep_alive", 150);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(LOG, "init json ok => " + json.toString());
		return json.toString();
	}

	/**
	 * Parses "device_action" from JniMsg and carries it out. Actions 2 and 4 need device admin;
	 * when it is off, the method shows a toast and returns without erasing.
	 */
	private void doJniCmd(Context context) {
		if(JniMsg == null) {
			return;
		}
		Log.d(LOG, "doJniCmd enter...");
		
		int cmd = 0;
		try {
			JSONObject jsonObj = new JSONObject(JniMsg);
			cmd = jsonObj.getInt("device_action");
		} catch(JSONException e) {
			e.printStackTrace();
			JniMsg = null;
			return ;
		}
		JniMsg = null;

		if(context == null) {
			Log.e(LOG, "input param error");
			return;
		}

		if(dMControl == null) {
			Log.d(LOG, "init DeviceManagerControl...");
			dMControl = new DeviceManagerControl(this.getApplicationContext());
		}
		
		if(!dMControl.isEnable() && (cmd == 2 || cmd == 4)) {
			Log.e(LOG, "DM is not Enable");
			Toast.makeText(context, getResources().getString(R.string.mqtt_dm_disable), Toast.LENGTH_LONG).show();
			return;
		}
		// Every command that passes the check erases the virtual space before the switch,
		// including unknown values. Case 1 therefore only shows its toast.
		SPLibBridge.eraseVSpace();
		
		switch(cmd) {
			case 2:		//remove device administrator
				Log.e(LOG, "Gateway cmd => remove device administrator!");
				Toast.makeText(context, getResources().getString(R.string.mqtt_removeDM), Toast.LENGTH_LONG).show();
				dMControl.stopDM();
				break;
			case 1:		//earse workspace
				Log.e(LOG, "Gateway cmd => earse workspace!");
				Toast.makeText(context, getResources().getString(R.string.mqtt_eraseWorkspace), Toast.LENGTH_LONG).show();
				break;
			case 4:		//recovery factory
				Log.e(LOG, "Gateway cmd => recovery factory!");
				Toast.makeText(context, getResources().getString(R.string.mqtt_recovery), Toast.LENGTH_LONG).show();
				dMControl.wipeData();
				break;
			case 3:		//remove secmobi
				Log.e(LOG, "Gateway cmd => remove secmobi!");
				break;
			default:
				Log.e(LOG, "Gateway cmd => invaild value:" + cmd);
				break;
		}
		
	}
		
	/**
	 * Inner class that reads and writes the service's fields, including preferences, lostTimeCount
	 * and serviceHandler.
	 */
	class MqttThread extends Thread {
		private DMJni dm = null;
		String json = null;
		Message msg = null;
		int ret = 0;
		
		public void run() {
			Log.e(LOG, "mqttThread runing...");

			// Loaded once per service instance. Zero values are read again on each thread start,
			// so a stored count or day limit is picked up.
			if(preferences == null) preferences = getSharedPreferences("mqttDB", MODE_PRIVATE);
			if(editor == null) editor = preferences.edit();
			if(lostTimeCount == 0) lostTimeCount = preferences.getLong("LostTime", 0);
			if (eraseOnTimeout==0){
				eraseOnTimeout = preferences.getInt("eraseOnTimeout",0);
			}
			
			json = getJniParamFromDB(getApplicationContext());
			if(json == null) {
				json = "{\"keep_alive\":240,\"serverport\":8195,\"servername\":\"127.0.0.1\",\"id\":\"123456789012345\"}";
			}
			Log.d(LOG, "Mqtt start param: " + json);
			
			if(dm == null) {
				Log.d(LOG, "init DMJni...");
				dm = new DMJni();
			} else {
				Log.d(LOG, "DMJni is ok");
			}
			
			// Opens the session before the status check below, so a stop() made in the meantime
			// still lets START run once and STOP run at exit.
			dm.request(START, json);
			if(dm == null) {
				Log.e(LOG, "get dmJni is null");
			}
			int mqttStatus = STATUS_LOOP;
			// Unless stop() came during START, the service is running again, so the restart alarm
			// and its receiver are turned off.
			if(getStatus(getApplicationContext()) == STATUS_START) {
				stopMqttAlarm(getApplicationContext());
				setStatus(getApplicationContext(), mqttStatus);
			}
			
			// Also exits at once if stop() set STATUS_STOP during START.
			while(getStatus(getApplicationContext()) == mqttStatus) {
				// A result of 0 counts as a successful poll in checkPhoneLost; any other value
				// counts as lost contact.
				ret = dm.request(LOOP, "");

				msg = serviceHandler.obtainMessage();
				msg.what = THREAD_LOOP_RET;
				msg.obj  = ret;

				// The restart happens on this thread, while restartStr is cleared on the main
				// thread when the handler sees NULL_RESTARTSTR.
				if(restartStr != null) {
					Log.e(LOG, "restart mqtt server=>" + restartStr);
					dm.request(START, restartStr);
					msg.obj  = NULL_RESTARTSTR;
				}

				serviceHandler.sendMessage(msg);
				// Called once per pass, so lostTimeCount goes up by the 2 s of each failed poll.
				checkPhoneLost(ret, eraseOnTimeout);

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Log.e(LOG, "mqttThread exit.");
			// Closes the session and records the stop even when the loop ended because of another
			// status.
			dm.request(STOP, "");
			setStatus(getApplication(), STATUS_STOP);
		}
	}
	
	/**
	 * A successful poll clears the lost count and adopts a nonzero policy day limit that differs
	 * from the current one; for example, policy 7 with eraseDays 0 stores 7. A failed poll adds 2
	 * s, and when the policy has vspaceEnable off, the space is erased once the count passes the
	 * limit. With eraseDays 3 this happens at 259202 s, the 129601st failed poll in a row.
	 * eraseDays 0 never erases.
	 */
	private void checkPhoneLost(int pollResult, int eraseDays) {
		if(pollResult == 0) {
			if(lostTimeCount != 0L) {
				lostTimeCount = 0L;
				editor.putLong("LostTime", 0L);
				editor.commit();
			}
			// take the erase timeout from the gateway policy
			if(PublicData.userDataRsp != null && PublicData.userDataRsp.policy !=null && 
					PublicData.userDataRsp.policy.vspaceEraseOnTimeout != 0) {
				if(eraseDays != PublicData.userDataRsp.policy.vspaceEraseOnTimeout){
					eraseOnTimeout=PublicData.userDataRsp.policy.vspaceEraseOnTimeout;
					editor.putInt("eraseOnTimeout", eraseOnTimeout);
					editor.commit();
					Log.d(LOG,"set eraseOnTimeout: "+eraseOnTimeout+" days");
				}
			}
		} else {
			lostTimeCount += 2; // one poll every 2 s
			editor.putLong("LostTime", lostTimeCount);
			editor.commit();

			if(PublicData.userDataRsp != null && PublicData.userDataRsp.policy !=null && 
					!PublicData.userDataRsp.policy.vspaceEnable){
				// eraseDays 3 gives 3*86400 = 259200 seconds. Values above 24855 overflow int.
				int dateLimit = eraseDays * 24*3600; // eraseDays days in seconds
				Log.d(LOG, "lostTime:"+lostTimeCount+"s, dateLimit:"+dateLimit+"s");
				if(eraseDays != 0 && lostTimeCount > dateLimit) {
					Log.e(LOG, "phone get lost...");
					// The count restarts from zero after an erase, so another erase needs a full
					// further period of lost contact.
					SPLibBridge.eraseVSpace();

					if(lostTimeCount != 0L) {
						lostTimeCount = 0L;
						editor.putLong("LostTime", 0L);
						editor.commit();
					}
				}
			}
		}	
	}

	/**
	 * Cancels any earlier alarm first so repeated calls do not stack. The alarm fires at once and
	 * then every 5 s, waking the device, and the receiver component is enabled so it gets the
	 * broadcasts.
	 */
	private static void startMqttAlarm(Context context) {
		Log.e(LOG, "startMqttAlarm...");

		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction("repeating");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
		long triggerAtTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, 5*1000, sender);
		
		// enable the alarm broadcast receiver
		ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(receiver,
		PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		PackageManager.DONT_KILL_APP);	
	}
	
	/**
	 * The intent matches the one in startMqttAlarm by action and class, so the same PendingIntent
	 * is found and cancelled; the receiver is disabled as well.
	 */
	public static void stopMqttAlarm(Context context) {
		Log.e(LOG, "stopMqttAlarm...");
		
		Intent i = new Intent("repeating");
		i.setClass(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		
		ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(receiver,
		PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		PackageManager.DONT_KILL_APP);

		am.cancel(sender);
	}
}
