/*
 * Static helpers for string encryption through SPLibBridge, scheduling the KeepaliveService job,
 * package info, permission checks and launching another app. jobScheduler and jobInfo are built
 * lazily, once, by initJobScheduler and are shared by the start and stop calls.
 */
package com.welvobex.secmobi.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.secure.PLog;
import com.secure.sportal.jni.SPLibBridge;

public class VpnTools {

    private static final String LOG = "VpnTools";
    private static JobScheduler jobScheduler = null;
    private static JobInfo jobInfo;
    private static final int JOB_ID = 1;

    /**
     * Key used by every encryptString call; changing it leaves strings encoded earlier impossible
     * to decode.
     */
    private static final String PASSWORLD = "PLACEHOLDER_PASSWORD";
    /**
     * decode returns inputs shorter than this unchanged, treating them as plain text; for example
     * "abc" (length 3) comes back as is.
     */
    private static final int MINLEN = 25;

    /**
     * The true flag encrypts and false decrypts with the same PASSWORLD, so encodeStr and
     * decryptStr are inverses.
     */
    public static String encodeStr(String input) {
        return SPLibBridge.encryptString(true, input, PASSWORLD, "");
    }

    public static String decryptStr(String input) {
        return SPLibBridge.encryptString(false, input, PASSWORLD, "");
    }

    /**
     * Null or empty input gives "", and anything of length 25 or more is decrypted.
     */
    public static String decode(String input) {
        if(TextUtils.isEmpty(input)) return "";
        if(input.length() < MINLEN) return input;
        return decryptStr(input);
    }

    /**
     * Unlike decode, this has no length check, so even a one-character string is encrypted.
     */
    public static String encode(String input) {
        if(TextUtils.isEmpty(input)) return "";
        return encodeStr(input);
    }

    @TargetApi(21)
    private static void initJobScheduler(Context context) {
        // Cached after the first call, so later calls ignore their context.
        if (jobScheduler != null && jobInfo != null)
            return;

        Log.d(LOG, "init jobScheduler...");
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // From Android 7.0 on, periodic intervals are raised to a platform minimum of 15 minutes,
        // so that branch uses a one-shot job delayed by at least 20 s; older versions repeat about
        // every 20 s.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both branches use JOB_ID 1, so scheduling either one replaces any job already
            // scheduled with that id.
            jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context.getPackageName(), KeepaliveService.class.getName()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(20*1000)
                    .build();
        } else {
            jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context.getPackageName(), KeepaliveService.class.getName()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(20*1000)
                    .build();
        }
    }

    @TargetApi(21)
    public static void startJobScheduler(Context context) {
        initJobScheduler(context);
        // Scheduling again with the same id replaces the pending job.
        jobScheduler.schedule(jobInfo);
    }

    @TargetApi(21)
    public static void stopJobScheduler(Context context) {
        initJobScheduler(context);
        // Cancels by id; it also builds the scheduler if it was never started.
        jobScheduler.cancel(JOB_ID);
    }

    /**
     * Returns null when the lookup throws; the exception is logged.
     */
    public static PackageInfo getPkgInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            PLog.v(e);
        }
        return info;
    }

    /**
     * During an IPC call this checks the calling process as well as this app.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Returns false without starting anything when the package has no launch intent; NEW_TASK lets
     * a non-activity context start the app.
     */
    public static boolean startNewApp(Context context, String packageName) {
        Log.d(LOG, "startNewApp " + packageName);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.e(LOG, "startNewApp error no launcher find");
            return false;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
