/*
 * Carries a secondary authentication request: the session ticket, a name, a password, a
 * certificate path, authenticator identifiers and types, plus public key and QR fields. Everything
 * is stored as given; the class neither validates values nor links them to one another.
 */
package com.welvobex.sslvpn.development.model;

public class SubAuth {

	private String stringTicket;
	private String name;
	private String password;
	private String certpath;
	private String auther_name;
	private int auther_id;
	/**
	 * listAuther_id is kept apart from auther_id, and nothing here copies one into the other or
	 * checks that they agree.
	 */
	private int listAuther_id;
	private int auther_type;
	private int usertype;
	/**
	 * credential_type has a setter only, so it can be written but not read back through this
	 * class.
	 */
	private int credential_type;

	/**
	 * These four public fields have no accessors; callers assign and read them directly.
	 */
	public int qr_flag;
	public String key_container;
	public String key_app;
	public String key_pin;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCertpath() {
		return certpath;
	}
	public void setCertpath(String certpath) {
		this.certpath = certpath;
	}
	public String getAuther_name() {
		return auther_name;
	}
	public void setAuther_name(String auther_name) {
		this.auther_name = auther_name;
	}
	public int getAuther_id() {
		return auther_id;
	}
	public void setAuther_id(int auther_id) {
		this.auther_id = auther_id;
	}
	public int getListAuther_id() {
		return listAuther_id;
	}
	public void setListAuther_id(int listAuther_id) {
		this.listAuther_id = listAuther_id;
	}
	public int getAuther_type() {
		return auther_type;
	}
	public void setAuther_type(int auther_type) {
		this.auther_type = auther_type;
	}
	public int getUsertype() {
		return usertype;
	}
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
	public void setCredential_type(int credential_type) {
		this.credential_type = credential_type;
	}
}
