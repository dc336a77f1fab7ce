/*
 * Holds one certificate entry: its name, time, download, license, and gateway ip and port, all
 * kept as Strings set and read through plain accessors. Nothing here parses or checks any of the
 * values.
 */
package com.welvobex.sslvpn.development.model;

public class DBUserCert {

	private int id;
	private String certName;
	private String certTime;
	private String certDown;
	private String certLicense;
	private String certIp;
	/**
	 * certPort is a String, unlike the int ports in LoginInfo and AuthServer, so moving a value
	 * between them needs a conversion.
	 */
	private String certPort;

	public void setId(int id) {
		this.id = id;
	}
	public String getCertName() {
		return certName;
	}
	public void setCertName(String certName) {
		this.certName = certName;
	}
	public String getCertTime() {
		return certTime;
	}
	public void setCertTime(String certTime) {
		this.certTime = certTime;
	}
	public String getCertDown() {
		return certDown;
	}
	public void setCertDown(String certDown) {
		this.certDown = certDown;
	}
	public String getCertLicense() {
		return certLicense;
	}
	public void setCertLicense(String certLicense) {
		this.certLicense = certLicense;
	}
	public String getCertIp() {
		return certIp;
	}
	public void setCertIp(String certIp) {
		this.certIp = certIp;
	}
	public String getCertPort() {
		return certPort;
	}
	public void setCertPort(String certPort) {
		this.certPort = certPort;
	}
}
