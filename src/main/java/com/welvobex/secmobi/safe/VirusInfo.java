/*
 * Turns one ScanResult into an SPApkInfo entry for display. It copies the path, risk class,
 * install state and package name, and builds an HTML-rendered line from the risk label, trojan
 * name and path; getRiskClassText maps each risk code to its label.
 */
package com.welvobex.secmobi.safe;

import android.text.Html;
import android.text.TextUtils;

import com.qihoo.security.services.ScanResult;
import com.secure.comm.entry.SPApkInfo;

public class VirusInfo extends SPApkInfo {
    /**
     * Starts false and is not set by this class.
     */
    public boolean cleaned = false;
    public int riskClass = 0;
    public String riskString = "";
    /**
     * Spanned text built by the constructor with Html.fromHtml.
     */
    public CharSequence content;

    public VirusInfo(ScanResult scanResult) {
        apkpath = scanResult.fileInfo.filePath;
        riskClass = scanResult.riskClass;

        riskString = getRiskClassText(riskClass);

        // When apkInfo is null, installed and pkgname keep the values inherited from SPApkInfo.
        if (scanResult.fileInfo.apkInfo != null) {
            installed = scanResult.fileInfo.apkInfo.isInstalled;
            pkgname = scanResult.fileInfo.apkInfo.packageName;
        }

        // Example: risk 800, trojan name "X" and path "/sdcard/a.apk" give
        // "[木马]X<br>/sdcard/a.apk", which renders as two lines. A code with no label adds
        // "[null]".
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(riskString).append("]");

        if (!TextUtils.isEmpty(scanResult.fileInfo.trojanName)) {
            sb.append(scanResult.fileInfo.trojanName);
        }

        sb.append("<br>").append(apkpath);
        content = Html.fromHtml(sb.toString());
    }

    /**
     * Returns null for any code not listed, such as 0 or 102.
     */
    public static String getRiskClassText(int riskClass) {
        String riskString = null;

        switch (riskClass) {
            case 1:
                riskString = "未知";
                break;

            case 100:
                riskString = "谨慎使用";
                break;

            case 101:
                riskString = "广告插件";
                break;

            case 200:
                riskString = "自启动后门";
                break;

            case 300:
                riskString = "被木马利用的无辜软件";
                break;

            case 400:
                riskString = "被病毒感染";
                break;

            case 500:
                riskString = "被篡改";
                break;

            case 600:
                riskString = "危险";
                break;

            case 700:
                riskString = "高危";
                break;

            case 800:
                riskString = "木马";
                break;
        }

        return riskString;
    }
}
