package com.welvobex.secmobi.model;

import android.graphics.Bitmap;

/**
 * One app of the gateway's app store, with its local install and download state.
 */
public class AppstoreItem {
	public int appid;
	public String pkgname;
	public String title;
	public String version;
	public String comment;
	public String iconfile;
	public String appfile;
	public String pubtime;
	public long mtime;
	public long filesize;
	public int downloads;

	// 本地状态
	public String sourceDir;
	public String path_local;
	public long app_pkg_mtime;
	public Bitmap imgPic;
	public int getBitmapRetry;
	public boolean isInstalled;
	public boolean needUpdate;
	public boolean apk_exist;
	public int appStatus;
}
