/*
 * Collects the values for one login request: user name and password, the chosen authenticator's
 * id, type and name, user type, certificate path, addresses and port, access mode and description.
 * Public fields add QR, wifi, key container, key app and PIN values and an extra string map.
 * Private fields go through accessors, while the public ones are assigned directly.
 */
package com.welvobex.sslvpn.development.model;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest {

	private String name;
	private String password;
	private int auther_id;
	private int auther_type;
	private String auther_name;
	private int listAuther_id;
	private int usertype;
	private String certpath;
	private String vpn_ip;
	private String ipaddr;
	/**
	 * interface_port is a String, while AuthServer and LoginInfo keep ports as int.
	 */
	private String interface_port;
	private int accessm;
	private String login_desc;

	public int qrcode_flag;
	public String wifi_address;
	public String emark;
	public String dingding_code;
	public String service_url;
	public String key_container;
	public String key_app;
	public String key_pin;
	/**
	 * Each request gets its own empty HashMap, so callers can put entries without a null check and
	 * two requests never share the map.
	 */
	public Map<String, String> extra_map = new HashMap<String, String>();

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
	public int getAuther_id() {
		return auther_id;
	}
	public void setAuther_id(int auther_id) {
		this.auther_id = auther_id;
	}
	public int getAuther_type() {
		return auther_type;
	}
	public void setAuther_type(int auther_type) {
		this.auther_type = auther_type;
	}
	public String getAuther_name() {
		return auther_name;
	}
	public void setAuther_name(String auther_name) {
		this.auther_name = auther_name;
	}
	public int getListAuther_id() {
		return listAuther_id;
	}
	public void setListAuther_id(int listAuther_id) {
		this.listAuther_id = listAuther_id;
	}
	public int getUsertype() {
		return usertype;
	}
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
	public String getCertpath() {
		return certpath;
	}
	public void setCertpath(String certpath) {
		this.certpath = certpath;
	}
	public String getVpn_ip() {
		return vpn_ip;
	}
	public void setVpn_ip(String vpn_ip) {
		this.vpn_ip = vpn_ip;
	}
	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
	public void setInterface_port(String interface_port) {
		this.interface_port = interface_port;
	}
	public void setAccessm(int accessm) {
		this.accessm = accessm;
	}
	public void setLogin_desc(String login_desc) {
		this.login_desc = login_desc;
	}
}
