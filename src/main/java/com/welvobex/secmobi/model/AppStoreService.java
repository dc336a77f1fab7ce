/*
 * Background service that listens for package add, remove and replace events through SPAppReceiver
 * and records each package name, once, in shared lists on PublicData. Added packages also go into
 * quickLanuchCacheList, which LocalAppFragment drains into its preferences, and set
 * needReloadLocalApp. onCreate creates any missing list before registering the listener, so the
 * listener never sees a null list, and onDestroy unregisters it. After every event an
 * "appstore.updateui" broadcast is sent.
 */
package com.welvobex.secmobi.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.PLog;
import com.secure.comm.app.SPAppReceiver;

import java.util.ArrayList;

public class AppStoreService extends Service{
	
	private MLog mLog = new MLog("AppStoreService");
	
	/**
	 * Both start and stop build the intent on the application context and log, rather than throw,
	 * any exception.
	 */
	public static void start(Context context) {
		Context appContext = context.getApplicationContext();
		try {
			Intent intent = new Intent(appContext, AppStoreService.class);
			appContext.startService(intent);
		} catch (Exception e) {
			PLog.d(e);
		}
	}

	public static void stop(Context context) {
		Context appContext = context.getApplicationContext();
		try {
			Intent intent = new Intent(appContext, AppStoreService.class);
			appContext.stopService(intent);
		} catch (Exception e) {
			PLog.d(e);
		}
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLog.d("onCreate");
		if (PublicData.installCacheList == null) {
			mLog.d("init installCacheList");
			PublicData.installCacheList = new ArrayList<String>();
		}
		if (PublicData.unInstallCacheList == null) {
			mLog.d("init unInstallCacheList");
			PublicData.unInstallCacheList = new ArrayList<String>();
		}
		if (PublicData.quickLanuchCacheList == null) {
			mLog.d("init quickLanuchCacheList");
			PublicData.quickLanuchCacheList = new ArrayList<String>();
		}
		if (PublicData.updateCacheList == null) {
			mLog.d("init updateCacheList");
			PublicData.updateCacheList = new ArrayList<String>();
		}
		// Registration comes after the lists exist because onAppChanged writes to them directly.
		SPAppReceiver.addListener(appListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLog.d("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.d("onDestroy");
		SPAppReceiver.removeListener(appListener);
	}
	
	SPAppReceiver.OnAppChangedListener appListener = new SPAppReceiver.OnAppChangedListener() {
		
		@Override
		public void onAppChanged(int action, String pkgname) {
			// Actions 1 and 4 set needReloadLocalApp; action 2 only records the package in
			// updateCacheList and leaves the flag as it is.
			if (action == 1) {
				mLog.d("receive ACTION_APP_ADDED broadcast, pkgname:" + pkgname);
				add2InstallCache(pkgname);				
				PublicData.needReloadLocalApp = true;
			} else if (action == 4) {
				mLog.d("receive ACTION_APP_REMOVED broadcast, pkgname:" + pkgname);
				add2UnInstallCache(pkgname);
				PublicData.needReloadLocalApp = true;
			} else if (action == 2) {
				mLog.d("receive ACTION_APP_REPLACED broadcast, pkgname:" + pkgname);
				add2UpdateCache(pkgname);
			}
			//发送应用广播
			Intent intent = new Intent();
			// Runs for every call, including action values that none of the branches match.
			intent.setAction("appstore.updateui");
			getApplicationContext().sendBroadcast(intent);
		}

		@Override
		public int getAction() {
			// The value handed to SPAppReceiver for this listener; onAppChanged itself handles
			// only 1, 2 and 4.
			return 7;
		}
	};
	
	/**
	 * Duplicates return early, so a package already in installCacheList is not queued in
	 * quickLanuchCacheList a second time.
	 */
	private void add2InstallCache(String pkgname) {
		if (PublicData.installCacheList.contains(pkgname)) {
			return;
		} else {
			mLog.d(pkgname + ": added to installCacheList");
			PublicData.installCacheList.add(pkgname);
			PublicData.quickLanuchCacheList.add(pkgname);
		}
	}
	
	private void add2UnInstallCache(String pkgname) {
		if (PublicData.unInstallCacheList.contains(pkgname)) {
			return;
		} else {
			mLog.d(pkgname + ": added to unInstallCacheList");
			PublicData.unInstallCacheList.add(pkgname);
		}
	}
	
	private void add2UpdateCache(String pkgname) {
		if (PublicData.updateCacheList.contains(pkgname)) {
			return;
		} else {
			mLog.d(pkgname + ": added to updateCacheList");
			PublicData.updateCacheList.add(pkgname);
		}
	}

}
