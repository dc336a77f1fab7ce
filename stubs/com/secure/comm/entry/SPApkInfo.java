// Stand-in for the vendor SDK class com.secure.comm.entry.SPApkInfo, written from the app's calls:
// the package file a scan reported (path, package, label, icon, whether it is installed).
package com.secure.comm.entry;

import android.graphics.drawable.Drawable;

public class SPApkInfo {
	public String apkpath;
	public String pkgname;
	public String appname;
	public Drawable icon;
	public boolean installed;
}
