/*
 * Runs an online update of the virus signature database through UpdateCommand and follows its
 * progress by broadcast. update optionally shows a cancellable waiting dialog, registers a
 * UserUpdateReceiver for the update actions, then starts the update in updateImpl. Receiver events
 * log progress, reload the virus database when data files change, store the new library version,
 * and end the session through onUpdateOver. The receiver is unregistered in onDismiss, which the
 * dialog's dismiss listener calls, or which is called directly in silent mode. The library version
 * lives both in a static field and in the "qavLib" preferences.
 */
package com.welvobex.secmobi.safe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.qihoo.antivirus.update.UpdateCommand;
import com.qihoo.security.engine.cloudscan.SampleDetector;
import com.qihoo360.common.utils.NativeLoader;
import com.secure.PLog;
import com.secure.comm.view.SPPopupClosedListener;
import com.secure.comm.view.SPPopupWaiting;

import java.io.File;
import java.util.HashMap;

/**
 * @describe  特征库在线更新
 */
public class AVUpdateTask implements DialogInterface.OnDismissListener {
    /**
     * Application context, used for the receiver, preferences and toasts; null when the
     * no-argument constructor was used.
     */
    private Context mContext = null;
    /**
     * Owner of the waiting dialog, which needs an activity rather than the application context.
     */
    private Activity activity = null;
    // 广播更新接收器
    private BroadcastReceiver mReceiver = null;
    /**
     * Stays null in silent mode, and is set back to null by onUpdateOver once the dialog is
     * closed.
     */
    private AlertDialog mDialog = null;
    /**
     * Filled from the data_file_count extra and only logged.
     */
    private int mFileCount = 0;

    /**
     * Read by updateImpl and onUpdateOver to choose between closing the dialog and unregistering
     * the receiver directly.
     */
    private boolean mSilence = false;

    /**
     * Passed as the broadcast permission at registration, so only senders holding it reach the
     * receiver; the same value is also handed to the update in productMap.
     */
    private static final String UPDATE_PERMISSION = "com.qihoo.antivirus.update.permission.qvs_sdk";

    /**
     * Target of the version text shown once the update check ends.
     */
    private TextView avVersionView = null;

    /**
     * Shared by all instances, and updated by both getLibVersion and setLibVersion. It stays ""
     * until a version has been read or received.
     */
    public static String libVersion = "";   //最新库的版本

    /**
     * Overwrites the static libVersion as a side effect and returns "" when nothing has been
     * stored yet; needs mContext to be set.
     */
    public String getLibVersion(){
        SharedPreferences sharedPreferences= mContext.getSharedPreferences("qavLib", Context.MODE_PRIVATE);
        libVersion  = sharedPreferences.getString("libVersion","");
        return libVersion;
    }

    public void setLibVersion(String libVersion){
        // Writes the shared static field. apply() stores asynchronously, so a
        // process killed right after may not keep the value.
        AVUpdateTask.libVersion = libVersion;
        SharedPreferences sharedPreferences= mContext.getSharedPreferences("qavLib", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("libVersion", libVersion);
        editor.apply();
    }




    /**
     * Leaves mContext and activity null, so getLibVersion, setLibVersion and update need the
     * Activity constructor instead.
     */
    public AVUpdateTask(){
    }

    public AVUpdateTask(Activity activity){
        mContext = activity.getApplicationContext();
        this.activity = activity;
    }

    /**
     * @param silence   true - 不弹出等待对话框; 升级完成或失败时不弹出提示
     */
    public void update(TextView avVersionView, boolean silence) {
        // Silent mode creates no dialog, so the session can only be closed by onUpdateOver, or a
        // failed start in updateImpl, calling onDismiss directly.
        mSilence = silence;
        this.avVersionView = avVersionView;

        if (!mSilence) {
            // The cancel button only dismisses the dialog; through the listener set below, that
            // unregisters the receiver but does not stop the running update.
            mDialog = SPPopupWaiting.create(activity,
                    "特征库升级中...",
                    new SPPopupClosedListener() {
                        @Override
                        public void onDismissNegative(DialogInterface dialog) {
                            mDialog.dismiss();
                        }
                    },
                    "", "取消", "").dialog();

            // The back key cancels, and so dismisses, the dialog; a touch outside it does not.
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);

            // Links closing the dialog to onDismiss, so no update broadcasts are handled after it
            // closes.
            mDialog.setOnDismissListener(this);
            mDialog.show();
        }

        // The filter names every action that UserUpdateReceiver checks.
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
        // Registered before updateImpl starts the update, so broadcasts sent once it begins can
        // reach the receiver.
        mContext.registerReceiver(mReceiver, filter, UPDATE_PERMISSION, null);

        updateImpl();
    }


    /******************************************************************/

    /**
     * 启动特征库升级
     */
    private void updateImpl() {
        // Key/value settings that identify the product and its permission to the update.
        HashMap<String, String> productMap = new HashMap<String, String>();

        // 产品标识
        productMap.put("product", "partner_vdb");
        productMap.put("permission", UPDATE_PERMISSION);
        productMap.put("cid", "YOUR_CID");

        try{
        // A nonzero result gives a toast and a log line; the dialog and receiver stay as they are,
        // except in silent mode, where no dialog can close the receiver, so it is unregistered.
        // Any exception is dropped.
        int result = UpdateCommand.startUpdate(mContext, 3, "1.0.0.1001", productMap);
        if (result != 0) {
            if (!mSilence) {
                Toast.makeText(mContext, "升级失败", Toast.LENGTH_SHORT).show();
            } else {
                onDismiss(null);
            }
            PLog.i("startUpdate failed: " + result);
        }
        else {
            PLog.i("Update begin...");
        }
        } catch (Exception e) {}
    }

    /**
     * Called on UPDATE_OVER_E, ERROR_E and UPDATE_CHECK_OVER_E, so it can run more than once per
     * session; after the first call mDialog is null, and outside silent mode later calls only show
     * the toast. In silent mode each call reaches onDismiss, which is a no-op once the receiver is
     * gone.
     */
    private void onUpdateOver(String msg) {
        if (mDialog != null && mDialog.isShowing()) {
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    // Dismissing fires the dismiss listener, so this also unregisters the receiver
                    // through onDismiss.
                    mDialog.dismiss();
                } catch (Exception e) {
                }
            }
            mDialog = null;
        } else if (mSilence) {
            onDismiss(null);
        }

       if (!TextUtils.isEmpty(msg) && !mSilence) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // 注销广播接收器
        if (mContext != null) {
            if (mReceiver != null) {
                try {
                    mContext.unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    // An unregister failure, such as a receiver that is no longer registered, is
                    // only logged.
                    PLog.i(e);
                }
                mReceiver = null;
            }
        }
    }

    /**
     * Inner class so it can reach the task's fields. Registered with a null handler, so onReceive
     * runs on the main thread, where its dialog, toast and view calls are allowed.
     */
    private class UserUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            PLog.i("UpdateReceiver action=" + action);

            if ("com.qihoo.antivirus.update.action.UPDATED_FILE_NOTIFY_E".equals(action)) {
                // 数据文件已更新，重新加载病毒库
                updateVirusDb(context);
            }
            else if ("com.qihoo.antivirus.update.action.UPDATE_NOTICE_E".equals(action)) {
                PLog.i("UpdateReceiver Update notice.");
            }
            else if ("com.qihoo.antivirus.update.action.INSTALL_NOTICE_E".equals(action)) {
                PLog.i("UpdateReceiver Install notice.");
            }
            else if ("com.qihoo.antivirus.update.action.UPDATE_OVER_E".equals(action)) {
                onUpdateOver("更新完成");
                PLog.i("UpdateReceiver percent 100%");
            }
            else if ("com.qihoo.antivirus.update.action.APP_PROGRESS_E".equals(action)) {
                // Example: current 512 and total 2048 give 512*100/2048 = 25 %. The product is
                // taken in long to avoid int overflow, total > 0 avoids division by zero, and
                // current <= total keeps pos within 0..100.
                long current = intent.getLongExtra("current", 0);
                long total = intent.getLongExtra("total", 0);

                if (total > 0 && current <= total) {
                    int pos = (int)(current * 100 / total);
                    PLog.i("UpdateReceiver percent: " + pos + " %");
                }
            }
            else if ("com.qihoo.antivirus.update.action.CONNECT_RETRY_E".equals(action)) {
                // 联网失败，等待重新联网
                PLog.i("UpdateReceiver Connect retry.");
            }
            else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_BEGIN_E".equals(action)) {
                // 升级单个文件开始
                String dataFilePath = intent.getStringExtra("data_file_path");
                PLog.i("UpdateReceiver Download data file:" + dataFilePath);
            }
            else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_END_E".equals(action)) {
                // 升级单个文件结束，不做处理
            }
            else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_INI_E".equals(action)) {
                // 获取升级文件个数
                mFileCount = intent.getIntExtra("data_file_count", 0);
                PLog.i("UpdateReceiver Data file count:" + mFileCount);
            }
            else if ("com.qihoo.antivirus.update.action.DATA_FILE_PROGRESS_E".equals(action)) {
                // 文件进度，不做处理
            }
            else if ("com.qihoo.antivirus.update.action.APK_PATCH_ERROR_E".equals(action)) {
                PLog.i("UpdateReceiver Apk patch error");
            }
            else if ("com.qihoo.antivirus.update.action.ERROR_E".equals(action)) {
                // 升级出错
                String errCode = intent.getStringExtra("error_code");
                onUpdateOver("更新失败");
                PLog.i("UpdateReceiver Update error:" + errCode);
            }
            else if ("com.qihoo.antivirus.update.action.UPDATE_CHECK_OVER_E".equals(action)) {
                // 升级检查结束，携带数据文件版本
                String version = intent.getStringExtra("data_file_version");
                // The version is stored before onUpdateOver runs, so getLibVersion already returns
                // it by the time the session closes.
                setLibVersion(version);
                onUpdateOver("已更新到：" + version);
                PLog.i("UpdateReceiver Update check over, data file version:" + version);
                // Shows the av_version string resource with the version appended directly after
                // it.
                avVersionView.setText(mContext.getResources().getString(R.string.av_version)+version);
            }
        } // END onReceive
    }

    /**
     * Makes sure the "ave" directory exists in the app's files directory, then opens the database
     * from "avedb.zip" in that directory into it. When the zip is missing it returns without
     * loading anything, and the OpenDatabase result is only logged.
     */
    private static void updateVirusDb(Context context){
        File dir = context.getFileStreamPath("ave");
        if (!dir.exists()) {
            dir.mkdir();
        }

        String file = context.getFileStreamPath("avedb.zip").getAbsolutePath();

        File zipFile = new File(file);
        if (!zipFile.exists()) {
            return;
        }

        String dbDir = dir.getAbsolutePath();

        // The native library is loaded on each reload, just before the SampleDetector call.
        NativeLoader.load(context, "cloudscan-1.0.3");
        long ret = SampleDetector.OpenDatabase(file, dbDir, "360");
        PLog.i("OpenDatabase: " + file + " result: " + ret);
    }
}
