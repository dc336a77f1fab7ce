/*
 * Per-module logger writing to the Android log under the shared secmobi tag, with some methods
 * also passing the text to the native portal log. Lowercase methods prefix level and module, e.g.
 * new MLog("X").i("start") logs [info][X] start; uppercase methods omit the module and copy every
 * message to the native log, while among the lowercase ones only e does.
 */
package com.welvobex.sslvpn;

import android.util.Log;

import com.secure.sportal.jni.LibSecurePortal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MLog {
    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;
    public static final int LEVEL_OFF = 100;
    public static final String TAG = "secmobi";
    public static final String TAG_AUTH = "auth";
    public static final String TAG_PORTAL = "portal";
    public static final String TAG_LOGIN = "login";
    public static final String TAG_START = "startup";

    /**
     * Each method returns early when level exceeds its own threshold; at VERBOSE, the lowest
     * value, every message passes, and no method here changes it.
     */
    private int level = LEVEL_VERBOSE;

    private String module = ""; // for differentiate the source of log

    public MLog(String m) {
        module = m;
    }

    private String format(String level, String msg) {
        return "[" + level + "][" + module + "] " + msg;
    }

    private String format_native(String level, String msg) {
        return "[" + level + "]" + msg;
    }

    public void e(String msg) {
        if (level > LEVEL_ERROR)
            return;
        msg = format("error", msg);
        Log.e(TAG, msg);
        native_log(msg);
    }

    public void w(String msg) {
        if (level > LEVEL_WARN)
            return;
        msg = format("warning", msg);
        Log.w(TAG, msg);
    }

    public void i(String msg) {
        if (level > LEVEL_INFO)
            return;
        msg = format("info", msg);
        Log.i(TAG, msg);
    }

    public void d(String msg) {
        if (level > LEVEL_DEBUG)
            return;
        // Debug and verbose output share the trace label, so the two differ only in Android log
        // priority.
        msg = format("trace", msg);
        Log.d(TAG, msg);
    }

    public void v(String msg) {
        if (level > LEVEL_VERBOSE)
            return;
        msg = format("trace", msg);
        Log.v(TAG, msg);
    }

    public void E(String msg) {
        if (level > LEVEL_ERROR)
            return;
        msg = format_native("error", msg);
        Log.e(TAG, msg);
        native_log(msg);
    }

    public void W(String msg) {
        if (level > LEVEL_WARN)
            return;
        msg = format_native("warning", msg);
        Log.w(TAG, msg);
        native_log(msg);
    }

    public void I(String msg) {
        if (level > LEVEL_INFO)
            return;
        msg = format_native("info", msg);
        Log.i(TAG, msg);
        native_log(msg);
    }

    public void D(String msg) {
        if (level > LEVEL_DEBUG)
            return;
        msg = format_native("trace", msg);
        Log.d(TAG, msg);
        native_log(msg);
    }

    public void V(String msg) {
        if (level > LEVEL_VERBOSE)
            return;
        msg = format_native("trace", msg);
        Log.v(TAG, msg);
        native_log(msg);
    }

    public void native_log(String msg) {
        // Prefixes the local time as [HH:mm:ss], so E("x") reaches the native log as
        // [hh:mm:ss][error]x; the text is encoded with the platform default charset and passed
        // along with its byte length.
        msg = current_time() + msg;
        byte buf[] = msg.getBytes();
        LibSecurePortal.nativeLogWrite(buf, buf.length);
    }

    // get current time
    public String current_time() {
        SimpleDateFormat format = new SimpleDateFormat("[HH:mm:ss]");
        Date now = new Date(System.currentTimeMillis());
        return format.format(now); // only time
    }
}
