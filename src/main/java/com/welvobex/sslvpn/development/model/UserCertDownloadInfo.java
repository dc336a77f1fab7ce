/*
 * Carries a certificate download exchange: the license string, two separately kept certificate
 * paths and an int result.
 */
package com.welvobex.sslvpn.development.model;

public class UserCertDownloadInfo {

	private String certLicense;
	/**
	 * GBKCertPath and certPath are independent fields, so setting one never changes the other.
	 */
	private String GBKCertPath;
	private String certPath;
	private int result;

	public String getCertLicense() {
		return certLicense;
	}
	public void setCertLicense(String certLicense) {
		this.certLicense = certLicense;
	}
	public String getGBKCertPath() {
		return GBKCertPath;
	}
	public void setGBKCertPath(String GBKCertPath) {
		this.GBKCertPath = GBKCertPath;
	}
	public String getCertPath() {
		return certPath;
	}
	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
