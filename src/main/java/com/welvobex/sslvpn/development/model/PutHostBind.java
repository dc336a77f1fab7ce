/*
 * Carries a host-binding exchange: the session ticket, a host-check value, two address lists each
 * with its own count, and an int result. The lists are stored by reference, so later changes to a
 * caller's list show through the getter.
 */
package com.welvobex.sslvpn.development.model;

import java.util.List;

public class PutHostBind {

	private String stringTicket;
	private int hostcheck;
	/**
	 * The count is kept apart from its list and is never derived from it, so callers must set
	 * mac_hwaddr_count and mac_hwaddr_list together.
	 */
	private int mac_hwaddr_count;
	private List<String> mac_hwaddr_list;
	/**
	 * The hd fields have setters only, so they can be written but not read back through this
	 * class.
	 */
	private int hd_hwaddr_count;
	private List<String> hd_hwaddr_list;
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	public int getHostcheck() {
		return hostcheck;
	}
	public void setHostcheck(int hostcheck) {
		this.hostcheck = hostcheck;
	}
	public int getMac_hwaddr_count() {
		return mac_hwaddr_count;
	}
	public void setMac_hwaddr_count(int mac_hwaddr_count) {
		this.mac_hwaddr_count = mac_hwaddr_count;
	}
	public List<String> getMac_hwaddr_list() {
		return mac_hwaddr_list;
	}
	public void setMac_hwaddr_list(List<String> mac_hwaddr_list) {
		this.mac_hwaddr_list = mac_hwaddr_list;
	}
	public void setHd_hwaddr_count(int hd_hwaddr_count) {
		this.hd_hwaddr_count = hd_hwaddr_count;
	}
	public void setHd_hwaddr_list(List<String> hd_hwaddr_list) {
		this.hd_hwaddr_list = hd_hwaddr_list;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
