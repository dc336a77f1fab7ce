/*
 * Holds one saved login record: gateway host and port, the save, auto-connect and auto-login
 * flags, username and password, certificate file data, server name, add time and a mask.
 * HistoryActivity fetches these records through LoginInfoDB and returns them in result bundles,
 * which is why the class is Serializable.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

public class LoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int type;
	/**
	 * host may include a part before '@'. HistoryActivity strips up to the first '@' for display,
	 * but returns the full host as the "ip" extra.
	 */
	private String host;
	private int port;
	/**
	 * The flags are ints, and HistoryActivity passes auto_connect and save_pwd straight through as
	 * int extras without turning them into booleans.
	 */
	private int save_gatway;
	private int auto_connect;
	private int auto_login;
	private int save_pwd;
	private int certs_type;
	private String username;
	private String userpwd;
	private String cert_filename;
	private int is_cert_use_pwd;
	private String servername;
	/**
	 * add_time is kept as a String; nothing here parses or checks its format.
	 */
	private String add_time;
	private int vpnaddrMask;

	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int get_save_gatway() {
		return save_gatway;
	}
	public void set_save_gatway(int save_gatway) {
		this.save_gatway = save_gatway;
	}
	public int get_auto_connect() {
		return auto_connect;
	}
	public void set_auto_connect(int auto_connect) {
		this.auto_connect = auto_connect;
	}
	public int get_auto_login() {
		return auto_login;
	}
	public void set_auto_login(int auto_login) {
		this.auto_login = auto_login;
	}
	public int get_save_pwd() {
		return save_pwd;
	}
	public void set_save_pwd(int save_pwd) {
		this.save_pwd = save_pwd;
	}
	public int getCerts_type() {
		return certs_type;
	}
	public void setCerts_type(int certs_type) {
		this.certs_type = certs_type;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserpwd() {
		return userpwd;
	}
	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}
	public String getCert_filename() {
		return cert_filename;
	}
	public void setCert_filename(String cert_filename) {
		this.cert_filename = cert_filename;
	}
	public int getIs_cert_use_pwd() {
		return is_cert_use_pwd;
	}
	public void setIs_cert_use_pwd(int is_cert_use_pwd) {
		this.is_cert_use_pwd = is_cert_use_pwd;
	}
	public String getServername() {
		return servername;
	}
	public void setServername(String servername) {
		this.servername = servername;
	}
	public String getAdd_time() {
		return add_time;
	}
	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}
	public int getVpnaddrMask() {
		return vpnaddrMask;
	}
	public void setVpnaddrMask(int vpnaddrMask) {
		this.vpnaddrMask = vpnaddrMask;
	}
}
