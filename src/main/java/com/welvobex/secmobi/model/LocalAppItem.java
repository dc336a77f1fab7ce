/*
 * Holds the name, package, version name and code, install path and icon of one installed app,
 * through plain getters and setters with no checks. Fields stay null, and versionCode stays 0,
 * until they are set, and the icon Drawable is kept in memory as long as the item is.
 */
package com.welvobex.secmobi.model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on this device.
 */
public class LocalAppItem {
	private String appName;
	private String pkgName;
	private String version;
	private int versionCode;
	private String sourceDir;
	private Drawable icon;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
