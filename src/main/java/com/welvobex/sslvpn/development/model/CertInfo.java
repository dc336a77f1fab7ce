/*
 * Holds a certificate file name with its password and a numeric id, using plain fields with
 * getters and setters and no checks.
 */
package com.welvobex.sslvpn.development.model;

public class CertInfo {

	private int id;
	private String filename;
	private String password;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
