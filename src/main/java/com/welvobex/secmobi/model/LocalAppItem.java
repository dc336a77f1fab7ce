package com.welvobex.secmobi.model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on this device.
 */
public class LocalAppItem {
	private String AppName;
	private String PkgName;
	private String Version;
	private int VersionCode;
	private String SourceDir;
	private Drawable Icon;

	public String getAppName() {
		return AppName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public String getPkgName() {
		return PkgName;
	}

	public void setPkgName(String pkgName) {
		PkgName = pkgName;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public int getVersionCode() {
		return VersionCode;
	}

	public void setVersionCode(int versionCode) {
		VersionCode = versionCode;
	}

	public String getSourceDir() {
		return SourceDir;
	}

	public void setSourceDir(String sourceDir) {
		SourceDir = sourceDir;
	}

	public Drawable getIcon() {
		return Icon;
	}

	public void setIcon(Drawable icon) {
		Icon = icon;
	}
}
