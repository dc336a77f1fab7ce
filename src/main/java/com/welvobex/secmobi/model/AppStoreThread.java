/*
 * Fetches the app store list from the gateway and then works out, for each listed app, whether it
 * is installed locally and whether the installed copy differs from the gateway version. doWork
 * resets the store list and PublicData.appLauncherList, then runs StoreListAsyncTask, whose
 * onPostExecute fills both from the gateway reply, starts InstallStatusTask and calls
 * TaskAppListSuccess. InstallStatusTask rescans installed packages, marks each store item, and
 * reports through TaskAppStatusSuccess whether a red dot should show. The store list,
 * appLauncherList and the local app collections on PublicData are shared state that these steps
 * overwrite in turn.
 */
package com.welvobex.secmobi.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.welvobex.secmobi.frag.AppStoreFragment;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.comm.utils.SPSystemUtil;
import com.secure.sportal.entry.SPAppInfo;
import com.secure.sportal.gateway.GatewayAgentAppstore;
import com.secure.sportal.gateway.msg.GatewayRsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * StoreListAsyncTask获取最新应用列表
 * InstallStatusTask设定应用是否显示红色圆点，需要更新角标
 */
public class AppStoreThread {
	
	private MLog mLog = new MLog("AppStoreThread");
	private List<SPAppInfo> appInfos = null;
	private AppstoreList storeList = null;// 更新后的服务器端应用列表
	private IAppStoreThread callback = null;// 接口回调

	/**
	 * Static, so it is shared by every instance; InstallStatusTask points it at the current store
	 * list's items.
	 */
	private static List<AppstoreItem> appStoreList;
	private Context mContext = null;
	private static final String WANGSHEN = "com.welvobex.sslvpn";
	private static final String TAG = "AppStoreThread";
	
	public interface IAppStoreThread {
		void TaskAppListSuccess();// app列表获取成功

		void TaskAppStatusSuccess(Boolean showRedPot);// app列表状态更新成功
	}

	public AppStoreThread(IAppStoreThread callback, Context context) {
		mContext = context.getApplicationContext();
		// A reference to the fragment's static field, so while that is non-null both see the same
		// AppstoreList object and the clearing and filling here change what the fragment holds.
		storeList = AppStoreFragment.storeList;// 获取本地最新app列表

		this.callback = callback;
	}

	// 开始获取服务器最新应用商店列表
	public void doWork() {
		if (storeList == null)
			storeList = new AppstoreList();
		if (storeList.getAppstore() != null)
			storeList.getAppstore().clear();
		// Emptied before the fetch because addApp2StoreList appends to it and AppLauncher.openApp
		// searches it.
		if (PublicData.appLauncherList == null) {
			PublicData.appLauncherList = new ArrayList<AppLauncher>();
		} else {
			PublicData.appLauncherList.clear();
		}
		new StoreListAsyncTask().execute();
	}

	// 更新应用设定是否显示圆点
	private void updateAppStatus() {
		new InstallStatusTask().execute();
	}

	// 返回服务器应用信息列表
	private class StoreListAsyncTask extends AsyncTask<String, String, Boolean> {

		protected Boolean doInBackground(String... urls) {
			mLog.d("StoreListAsyncTask doInBackground");
			mLog.d("get appstore list " + PublicData.userData.getIp() + ":"
					+ PublicData.userData.getPort());

			//异常判断
			try {
				// Any exception thrown here, including from reading the user data, is printed and
				// leaves appInfos as it was, so the result depends only on whether appInfos is
				// non-null afterwards.
				GatewayRsp rsp = GatewayAgentAppstore.queryAppList(
						PublicData.userData.getIp(),
						PublicData.userData.getPort(), "", PublicData.userData
								.getLoginResponse().getStringTicket(), "");
				//获得服务器应用列表
				appInfos = (List<SPAppInfo>) rsp.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (appInfos != null)
				return true;
			else {
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			mLog.d("StoreListAsyncTask onPostExecute");
			// Runs on the main thread; the store list is filled before InstallStatusTask starts,
			// since that task reads it.
			if (result) {
				addApp2StoreList();
				updateAppStatus();
				//应用列表接口回调
				if (callback != null) {
					callback.TaskAppListSuccess();
				}
			} else {
				mLog.e("get appstore list error");
			}
		}

	}

	// 添加最新应用信息到列表中
	private void addApp2StoreList() {
		if (storeList == null)
			storeList = new AppstoreList();
		mLog.d("appList size is " + appInfos.size());
		for (int i = 0; i < appInfos.size(); i++) {
			SPAppInfo app = appInfos.get(i);
			mLog.d("add pkgName to storeList:" + app.pkgname);
			// 新添加一条应用信息
			AppstoreItem appItem = new AppstoreItem();
			// appid is the item's index in the gateway reply, e.g. the third app gets 2.
			appItem.appid = i;
			appItem.pkgname = app.pkgname;
			appItem.title = app.title;
			appItem.version = app.version;
			appItem.mtime = app.mtime;
			appItem.comment = app.comment;
			appItem.filesize = app.filesize;
			appItem.iconfile = app.iconfile;
			appItem.appfile = app.appfile;
			appItem.downloads = app.downloads;
			appItem.pubtime = app.pubtime;
			AppLauncher appLauncher = null;
			// An AppLauncher is registered only for apps with at least one launcher entry; with
			// none, appLauncher stays null but the loop below does not run.
			if (app.launchers.size() >= 1) {
				appLauncher = new AppLauncher();
				appLauncher.pkgname = app.pkgname;
				PublicData.appLauncherList.add(appLauncher);
			}
			for (int j = 0; j < app.launchers.size(); j++) {
				appLauncher.addLauncher(app.launchers.get(j).label,
						app.launchers.get(j).clsname);
			}
			storeList.addItem2AppList(appItem);
		}
	}

	/**
	 * 使用包管理器获取手机app列表信息
	 * @param context
	 */
	public static void getLocalAppInfos(Context context) {
		Log.d(TAG, "getLocalAppInfos");
		// Both collections are cleared and refilled each call; this runs on a background thread
		// from InstallStatusTask.
		if (PublicData.appItemList == null) {
			Log.d(TAG, "init appItemList ArrayList");
			PublicData.appItemList = new ArrayList<LocalAppItem>();
		}
		if (PublicData.appSourceDirMap == null) {
			Log.d(TAG, "init appSourceDirMap");
			PublicData.appSourceDirMap = new HashMap<String, String>();
		}
		PublicData.appItemList.clear();
		PublicData.appSourceDirMap.clear();
		Log.d(TAG, "Local App installed List:");
		//通过包管理器获取手机内已安装的应用
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			// Packages with the FLAG_SYSTEM bit set are skipped, as are any whose name contains
			// WANGSHEN.
			PackageInfo item = packages.get(i);
			//非系统应用
			if ((item.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0) {
				LocalAppItem app = new LocalAppItem();

				app.setAppName(item.applicationInfo.loadLabel(
						context.getPackageManager()).toString());
				app.setPkgName(item.packageName);
				app.setVersion(item.versionName);
				app.setSourceDir(item.applicationInfo.sourceDir);
				app.setVersionCode(item.versionCode);
				app.setIcon(item.applicationInfo.loadIcon(context
						.getPackageManager()));
				if (!app.getPkgName().contains(WANGSHEN)) {
					Log.i(TAG, app.getPkgName());
					PublicData.appItemList.add(app);
					// This map is what isAppInstalled consults, so only packages kept here count
					// as installed.
					PublicData.appSourceDirMap.put(app.getPkgName(),
							app.getSourceDir());
				}
			}
		}
	}

	// 判断应用安装状态是否更新，区分红色圆点显示状态
	private class InstallStatusTask extends AsyncTask<String, String, Boolean> {
		boolean showRedPot = false;

		@Override
		protected Boolean doInBackground(String... arg0) {
			mLog.d("installStatusTask  doInBackground");
			getLocalAppInfos(mContext);
			//获得服务器应用列表
			appStoreList = storeList.getAppstore();
			// Returning false still reaches onPostExecute, which then reports showRedPot as false.
			if (appStoreList == null) {
				mLog.d("appStoreList is null");
				return false;
			}
			if (appStoreList.size() == 0) {
				mLog.d("appStoreList size is 0");
				return false;
			}
			showRedPot = false;
			for (int i = 0; i < appStoreList.size(); i++) {
				// isAppInstalled also sets sourceDir from appSourceDirMap, which the timestamp
				// read in the next branch needs.
				AppstoreItem app = appStoreList.get(i);
				// 设定应用安装状态
				app.isInstalled = isAppInstalled(app);
				if (app.isInstalled) {
					app.app_pkg_mtime = SPSystemUtil.getAppPackTimeOfApkFile(app.sourceDir);
					// The file time is divided by 1000 before comparison with app.mtime, e.g.
					// 1500000 becomes 1500, and a gateway mtime of 1500 then gives needUpdate
					// false.
					app.app_pkg_mtime /= 1000;
				} else {
					app.app_pkg_mtime = 0;
					showRedPot = true;
				}
				// needUpdate is true only for an installed app whose times differ; an app not
				// installed has time 0 and needUpdate false, yet it has already set showRedPot
				// above.
				if (app.mtime != app.app_pkg_mtime) {
					if (app.app_pkg_mtime != 0) {
						app.needUpdate = true;
					} else {
						app.needUpdate = false;
					}
				} else {
					app.needUpdate = false;
				}
				if (app.needUpdate) {
					showRedPot = true;
				}
				mLog.d(	app.pkgname + ": gw_mtime " + app.mtime + ", app_pkg_mtime " + app.app_pkg_mtime);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLog.d("installStatusTask onPostExecute");
			//应用状态回调
			if (callback != null) {
				callback.TaskAppStatusSuccess(showRedPot);
			}
		}
	}

	// 判断应用是否安装
	private boolean isAppInstalled(AppstoreItem appItem) {
		if (PublicData.appSourceDirMap.containsKey(appItem.pkgname)) {
			appItem.sourceDir = PublicData.appSourceDirMap.get(appItem.pkgname);
			return true;
		} else {
			return false;
		}

	}
}
