/*
 * Records crashes to a file: setDefault installs the shared instance as the handler for uncaught
 * exceptions, and uncaughtException flattens the exception chain into text, appends it to a log
 * file on external storage and then ends the process. The file is started afresh, with a header of
 * device and build details, when it is missing or over two megabytes, and each crash after that is
 * appended with a separator line and a timestamp.
 */
package com.welvobex.secmobi.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VpnExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final static String TAG = "VpnExceptionHandler";
    public static VpnExceptionHandler instance;
    public String log_filename = "";

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static VpnExceptionHandler getInstance() {
        if (instance == null) {
            instance = new VpnExceptionHandler();
        }
        return instance;
    }

    public void setDefault() {
    	// The literal is non-empty, so this check is false and the name becomes vpn_esg_error.txt.
    	if(TextUtils.isEmpty("esg")) {
    		log_filename = "vpn_error.txt";
    	}else {
    		log_filename = "vpn_esg_error.txt";
    	}
        // log_filename has to be set before the handler is installed, since saveException builds
        // its path from it.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter writer = new PrintWriter(stackTrace);
        Throwable cause = ex;
        // Prints each throwable of the cause chain in turn into one shared buffer.
        while (cause != null) {
            cause.printStackTrace(writer);
            cause = cause.getCause();
        }
        saveException(stackTrace.toString());
        Log.e(TAG, "com.esg360.vpnclient exit with uncaught exception!");
        // Ends the process once the trace is written; a failed write is caught inside
        // saveException, so the exit still happens.
        System.exit(0);
    }

    private void saveException(String trace) {
        if (TextUtils.isEmpty(trace))
            return;

        boolean newfile = false;
        long filesize = 0;
        // When external storage is not mounted getSdCardPath returns no prefix and the path
        // becomes the file name under the root directory.
        String path = getSdCardPath() + "/" + log_filename;
        try {
            // start a new file if it is missing or too large
            File f = new File(path);
            if (f.exists()) {
                filesize = f.length();
                // The limit is 2 * 1024 * 1024 = 2,097,152 bytes; a larger file is deleted and
                // recreated with a fresh header.
                if (filesize > 1024 * 1024 * 2) {
                    Log.e(TAG, "error log is full, restore...");
                    newfile = true;
                }
            } else {
                Log.d(TAG, "create log file " + path);
                newfile = true;
            }
            if (newfile) {
                f.delete();
                f.createNewFile();
                FileWriter writer = new FileWriter(f);
                writer.write(getEnvironment());
                writer.close();
            }

            // filesize is the size before this write and stays 0 for a newly created file.
            Log.d(TAG, "write exception to log file " + path + ", file size is " + filesize);
            // Opens in append mode so the header written above and earlier traces are kept.
            FileWriter writer = new FileWriter(path, true);
            writer.append("\n=================================\n" + getCurrentTime() + "\n");
            writer.append(trace);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "save uncaughtException error!");
        }
    }

    private String getEnvironment() {
        String env = "";
        env = env + "DISPLAY " + Build.DISPLAY + "\n";
        env = env + "PRODUCT " + Build.PRODUCT + "\n";
        env = env + "MODEL " + Build.MODEL + "\n";
        env = env + "DEVICE " + Build.DEVICE + "\n";
        env = env + "MANUFACTURER " + Build.MANUFACTURER + "\n";
        env = env + "ANDROID_VERSION " + android.os.Build.VERSION.SDK_INT + "\n"; // api level
        env = env + "APPLICATION_ID com.esg360.vpnclient\n";
        env = env + "FLAVOR esg\n";
        env = env + "VERSION_CODE 758\n";
        env = env + "VERSION_NAME 000758\n";
        return env;
    }

    private String getSdCardPath() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory()
                .getAbsolutePath() : "";
    }

    public String getCurrentTime() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     // 12hour: hh; 24hour: HH
		return sdf.format(new Date()); // Using the device time zone.
    }
}
