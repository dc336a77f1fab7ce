/*
 * Holds version data: a version code, an int update flag, an update message and a package file
 * name. It also has a public package_name_gateway field with no accessors.
 */
package com.welvobex.sslvpn.development.model;

public class VersionInfo {

	private int versionCode;
	/**
	 * Kept as an int rather than a boolean, so any value may be stored; this class gives none a
	 * meaning.
	 */
	private int isUpdate;
	private String updateMessage;
	private String apkName;

	public String package_name_gateway;

	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public int getIsUpdate() {
		return isUpdate;
	}
	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}
	public String getUpdateMessage() {
		return updateMessage;
	}
	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}
	public String getApkName() {
		return apkName;
	}
	public void setApkName(String apkName) {
		this.apkName = apkName;
	}
}
