/*
 * Checks whether the client needs an upgrade by fetching version XML from the gateway at ip:port,
 * then downloads and installs the APK. Static state links these steps. The fetched VersionInfo is
 * kept in mVersionInfo, which the download methods pass to DownLoadApkThread and installApk reads
 * to find the APK name, so a version check must succeed before download or install.
 * isInterceptDownload is set when the user cancels a mandatory update, and while it is true
 * installApk returns without installing.
 */
package com.welvobex.sslvpn.development.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.VersionInfo;
import com.welvobex.sslvpn.development.thread.DownLoadApkThread;
import com.welvobex.sslvpn.development.tool.MessageFlag;
import com.welvobex.sslvpn.development.utils.Util;
import com.welvobex.sslvpn.development.utils.XMLParserUtil;
import com.secure.comm.net.SPHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/***
 * client app update class
 */
public class UpdateManager {

	static final String TAG = "UpdateManagerLog";
	/**
	 * Last fetched version info, shared by the check, download and install steps; it is null until
	 * a fetch succeeds.
	 */
	private static VersionInfo mVersionInfo;
	public static int progress;
	public static boolean isCanceUpdateSoft = false;
	public static boolean isCancelDownloadBG = false;
	public static boolean isCancelDownloadPIC = false;
	public static boolean isInterceptDownload = false;

	public static boolean isCancelMustUpdate = false;
	public static boolean isPauseDownload = false;
	public static boolean sealMask;


    /**
     * There are two fetch paths. OEM builds (GlobalApp.isOemGM) fetch the page as text with
     * SPHttpClient and parse the string. Other builds call getVersionInfoFromServer, which parses
     * the response stream. The returned map always holds "isUpdate". It also holds "versionInfo"
     * and "upgradeMsg" only when info was fetched and the package check passes.
     */
    public static Map<String, Object> isNeedUpdate(Context context, VersionInfo localVersionInfo, String ip, String port) {
		VersionInfo versionInfo = null;

		boolean needCheckUpdate = false;

		if (GlobalApp.isOemGM()) {
			String url = "https://" + ip + ":" + port + "/download/mobile/software/sslvpn-version.xml";
			Log.d("[portal] ", "oem gm request versionInfo from " + url);
			String result = SPHttpClient.getPage(url);

			if (!TextUtils.isEmpty(result)) {
				versionInfo = XMLParserUtil.getUpdateInfo(null, result);
			} else {
				Log.e("[portal] ", "SPHttpClient.getPage error: " + url);
			}

		} else {
			versionInfo = getVersionInfoFromServer(ip, port);
		}
		// Assigned even when null, so a failed check clears earlier info that download and install
		// would use.
		mVersionInfo = versionInfo;

		if(versionInfo!=null){
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				int versionCode = packageInfo.versionCode;
				int remoteVerCode = versionInfo.getVersionCode();

				Log.d("[portal] ", "gateway app[" + versionInfo.package_name_gateway + "] version is " + remoteVerCode + ", local app[" + Util.getPackageName(context) + "] version is " + versionCode);
				needCheckUpdate = true;

				// sealMask is true only when the remote version code is exactly 26.
				if(remoteVerCode == 26)
					sealMask = true ;
				else
					sealMask = false;

				// No update when the local code is at least the remote code and the remote code is
				// at least 26. Example: local 30 and remote 28 give no update. Local 20 and remote
				// 28 keep needCheckUpdate true. Local 30 and remote 20 also keep it true, because
				// the remote code is below 26.
				if(versionCode>=remoteVerCode && remoteVerCode >= 26) {
					Log.w(TAG, "LocalVersionCode >= serverVersionCode && serverVersionCode >= 26. so don't update!");
					needCheckUpdate = false;
				}else if(remoteVerCode ==26 && versionCode ==27){
					Log.w(TAG, "server version is seal and client version is darwin. so don't update!");
					needCheckUpdate = false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("error", e.getMessage());
				needCheckUpdate = false;
			}
		}else{
			Log.e("sslvpnlog", "can not get version info from vpn server!");
			needCheckUpdate = false;
		}

		Map<String, Object> map = new HashMap<String, Object>();
        // The result counts only if the gateway names no package or names this app's own package;
        // otherwise isUpdate is forced to 0.
        if(versionInfo!=null
                && (TextUtils.isEmpty(versionInfo.package_name_gateway)
                || Util.getPackageName(context).equals(versionInfo.package_name_gateway))) {
			// The server's isUpdate value is passed through only when needCheckUpdate survived the
			// checks above; otherwise it is 0.
			map.put("isUpdate", needCheckUpdate ? versionInfo.getIsUpdate() : 0);
			map.put("versionInfo", versionInfo);

			if(versionInfo.getUpdateMessage() != null)
				map.put("upgradeMsg", versionInfo.getUpdateMessage());
			else
				map.put("upgradeMsg", "");
		} else {
			Log.e("sslvpnlog", "gateway app package info is not match, do not check update!");
			map.put("isUpdate", 0);
		}
		return map;
	}

	/**
	 * Returns true only when the server's version name was fetched and differs from the
	 * client_version_name resource, e.g. server "2.1" against local "2.0". Equal names or a failed
	 * fetch return false.
	 */
	public static Boolean isNeedReplace(Context context, String ip, String port) {

		Boolean isReplace = true;

		String vpnandroidVersionName = getVersionNameFromServer(ip, port);
		String myandroidVersionName = context.getResources().getString(R.string.client_version_name);

		if (vpnandroidVersionName != null){

			Log.i("sslvpnlog", "get versionName for vpn = " + vpnandroidVersionName);
			Log.i("sslvpnlog", "my versionName = " + myandroidVersionName);

			if (myandroidVersionName.equals(vpnandroidVersionName)){

				isReplace = false;
			}
		}else{

			Log.e("sslvpnlog", "can not get  androidVersionName for VPN!");
			isReplace = false;
		}
		return isReplace;
	}

	@SuppressWarnings("deprecation")
	private static String getVersionNameFromServer(String ip, String port) {
		java.net.HttpURLConnection conn = null;
		String versionName = null;

		try {
			String path = "https://" + ip + ":" + port
					+ "/download/mobile/software/android-version.xml";
			URL url = new URL(path);
			// The URL uses the https scheme, so openConnection returns an HttpsURLConnection and
			// the cast holds.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				versionName = XMLParserUtil.getUpdateName(is);
			}

		} catch (IOException e) {
			Log.e("sslvpnlog",
					"getVersionNameFromServer Error:" + e.toString());
		}

		return versionName;
	}

	@SuppressWarnings("deprecation")
	private static VersionInfo getVersionInfoFromServer(String ip, String port) {
        java.net.HttpURLConnection conn = null;
		VersionInfo info = null;

		try {
			String path = "https://" + ip + ":" + port + "/download/mobile/software/sslvpn-version.xml";
			Log.d("[portal] ", "get versionInfo from " + path);
			URL url = new URL(path);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
                info = XMLParserUtil.getUpdateInfo(is, "");
				mVersionInfo = info;
			}

		} catch (Exception e) {
			e.getMessage();
		}

		return info;
	}

	/**
	 * Confirmation shown while a mandatory update is running. It resets isCancelMustUpdate on
	 * entry. Cancel clears the pause flag, dismisses both dialogs and sets isCancelMustUpdate and
	 * isInterceptDownload, which makes installApk skip installing. Continue clears the pause flag
	 * and shows the progress dialog again unless the download has finished.
	 */
	public static void isCancelMustUpdate(final Context context,
			final ProgressDialog progressDialog,
			final DialogInterface dia, final Boolean isFinishDownLoad) {

		isCancelMustUpdate = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.warning));
		builder.setMessage(context.getString(R.string.version_dismatch));
		builder.setPositiveButton(context.getString(R.string.update_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						isPauseDownload = false;
						dia.dismiss();
						isCancelMustUpdate = true;
						dialog.dismiss();
						isInterceptDownload = true;

					}
				});

		builder.setNegativeButton(
				context.getString(R.string.update_continue),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dia, int which) {
						isPauseDownload = false;

						if (!isFinishDownLoad) {
							progressDialog.show();
						}
					}
				});

		builder.show();
	}

	/**
	 * Without mounted external storage, this sends UPDATE_SOFT_NO_SDKARD to the handler instead of
	 * downloading. Otherwise it resets the progress bar and starts a DownLoadApkThread with the
	 * stored mVersionInfo.
	 */
	public static void showDownloadDialog(DownLoadApkThread downLoadApkThread,
			ProgressDialog progressDialog, Context context, Handler uihandler, String ip, String port){

		// 外部设备不存在时提示
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			uihandler.sendEmptyMessage(MessageFlag.UPDATE_SOFT_NO_SDKARD);

		} else {

			progressDialog.setProgress(0);
			progressDialog.show();
			downLoadApkThread = new DownLoadApkThread(
					ip, port, uihandler, mVersionInfo);
			downLoadApkThread.start();
		}

	}

	public static void showReplaceAppDialog(DownLoadApkThread downLoadApkThread,
			ProgressDialog progressDialog, Context context, Handler uihandler,
			String ip, String port) {

		// 外部设备不存在时提示
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			uihandler.sendEmptyMessage(MessageFlag.UPDATE_SOFT_NO_SDKARD);

		} else {

			progressDialog.setMessage(context.getResources().getString(R.string.replace_app));
			progressDialog.setProgress(0);
			progressDialog.show();
			// Unlike showDownloadDialog, this clears the pause and intercept flags before
			// starting, so an earlier cancel does not block the new install.
			isPauseDownload=false;
			isInterceptDownload=false;
			downLoadApkThread = new DownLoadApkThread(ip, port, uihandler, mVersionInfo);
			downLoadApkThread.start();
		}

	}

	public static void installApk(Context context) {

		// The user cancelled a mandatory update, so nothing is installed.
		if (UpdateManager.isInterceptDownload)
			return;

		String apkParentPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/updateApkFile/";
		// The APK is expected at /updateApkFile/<apk name> under external storage. This step
		// requires mVersionInfo to be set by an earlier version check.
		String apkFilePath = apkParentPath+UpdateManager.mVersionInfo.getApkName();
		File apkFile = new File(apkFilePath);
		if(!apkFile.exists()) {
			Log.e("sslvpnlog", "file:" + apkFilePath + " is no exists!");
			return;
		}

		Log.i("[portal] ", "phone sdk is " + Build.VERSION.SDK_INT);
		Uri uri = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // N = Version 7.0
			uri = FileProvider.getUriForFile(context, "com.esg360.vpnclient.fileProvider", apkFile);
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

			intent.setData(uri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} else {
			// On older versions a plain file URI with the APK MIME type is used.
			// FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context.
			uri = Uri.fromFile(apkFile);
			Intent installIntent = new Intent(Intent.ACTION_VIEW);

			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(installIntent);
		}
		Log.i("[portal] ", " updateApp uri is => " + uri.toString());

	}
}
