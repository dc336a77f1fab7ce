/*
 * Holds one stored remote desktop login: a remote user name and password for a service id, tied to
 * a local user id and name. The accessors do no validation, so null strings pass through
 * unchanged.
 */
package com.welvobex.sslvpn.development.model;

public class DBRDPUser {

	private int user_id;
	private String user_name;
	/**
	 * serviceRDP_id links the login to a service only by number; nothing here checks that the id
	 * exists.
	 */
	private int serviceRDP_id;
	private String rdp_user;
	private String rdp_password;

	public int getUser_id() {
		return user_id;
	}
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public int getServiceRDP_id() {
		return serviceRDP_id;
	}
	public void setServiceRDP_id(int serviceRDP_id) {
		this.serviceRDP_id = serviceRDP_id;
	}
	public String getRdp_user() {
		return rdp_user;
	}
	public void setRdp_user(String rdp_user) {
		this.rdp_user = rdp_user;
	}
	public String getRdp_password() {
		return rdp_password;
	}
	public void setRdp_password(String rdp_password) {
		this.rdp_password = rdp_password;
	}
}
