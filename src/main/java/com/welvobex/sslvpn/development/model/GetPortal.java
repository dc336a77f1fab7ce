/*
 * Holds the portal description: a result code, the auth methods in authsvr_list with a separate
 * count, display and line-type flags, certificate and registration flags, a password policy, and
 * public fields such as the gateway version, the smx* settings and address aliases. It is
 * Serializable, and HistoryActivity reads it from a bundle and builds one row per entry of
 * authsvr_list.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPortal implements Serializable {

	private static final long serialVersionUID = 1L;

	private int result;
	/**
	 * authsvr_count is stored apart from authsvr_list, and nothing here keeps the two equal;
	 * HistoryActivity loops over the list's own size.
	 */
	private int authsvr_count;
	private List<AuthServer> authsvr_list;
	private int show_authen;
	private int terminal_line_type;
	private int cert_flag;
	private int client_reg;
	/**
	 * Serializing a GetPortal also serializes passwdPolicy and every AuthServer in the list, so
	 * PasswdPolicyClass must be Serializable whenever this field is non-null.
	 */
	private PasswdPolicyClass passwdPolicy;

	public String gateway_version;
	public int antivirus;
	public int smxAlgID;
	public String smxAlgCipher;
	public String smxContainer;
	public String smxApp;
	public boolean smxCertEnable;
	public String passwd_policy_str;
	/**
	 * ArrayList and HashMap are Serializable, so this alias list travels with the object in a
	 * bundle.
	 */
	public ArrayList<HashMap<String, String>> addrs_alias_list;
	public boolean is_fixed_ip;

	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public int getAuthsvr_count() {
		return authsvr_count;
	}
	public void setAuthsvr_count(int authsvr_count) {
		this.authsvr_count = authsvr_count;
	}
	public List<AuthServer> getAuthsvr_list() {
		return authsvr_list;
	}
	public void setAuthsvr_list(List<AuthServer> authsvr_list) {
		this.authsvr_list = authsvr_list;
	}
	public int getShow_authen() {
		return show_authen;
	}
	public void setShow_authen(int show_authen) {
		this.show_authen = show_authen;
	}
	public int getTerminal_line_type() {
		return terminal_line_type;
	}
	public void setTerminal_line_type(int terminal_line_type) {
		this.terminal_line_type = terminal_line_type;
	}
	public int getCert_flag() {
		return cert_flag;
	}
	public void setCert_flag(int cert_flag) {
		this.cert_flag = cert_flag;
	}
	public void setClient_reg(int client_reg) {
		this.client_reg = client_reg;
	}
	public PasswdPolicyClass getPasswdPolicy() {
		return passwdPolicy;
	}
	public void setPasswdPolicy(PasswdPolicyClass passwdPolicy) {
		this.passwdPolicy = passwdPolicy;
	}
}
