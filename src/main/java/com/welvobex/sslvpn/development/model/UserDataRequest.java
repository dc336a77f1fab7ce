/*
 * Serializable holder for what a client sends in a request: an OS type, a ticket kept both as
 * bytes and as a string, an address and port, two hardware-address string lists with their own
 * counts, and a list of installed packages. Values pass through setters and getters unchanged.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserDataRequest implements Serializable {
	
	/**
	 * A fixed UID means Java serialization does not derive one from the class shape, so adding
	 * fields alone does not make older serialized streams unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private int client_os_type;
	/**
	 * Independent of stringTicket: setting one never updates the other. setTicket keeps the
	 * caller's array itself, not a copy.
	 */
	private byte[] ticket;
	private int    port;
	private String ipaddr;
	/**
	 * Counts are stored apart from their lists and are never derived from them.
	 */
	private int    mac_hwaddr_count;
	private List<String> mac_hwaddr_list;
	private int    hd_hwaddr_count;
	private List<String> hd_hwaddr_list;
	/**
	 * Public and starts as an empty list, while the other lists stay null until their setters run.
	 */
	public List<String> package_installed_list = new ArrayList<String>();
	private String stringTicket;
	 

	public byte[] getTicket() {
		return ticket;
	}
	public void setTicket(byte[] ticket) {
		this.ticket = ticket;
	}
	
	
	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	
	
	
	public int getClient_os_type() {
		return client_os_type;
	}
	public void setClient_os_type(int client_os_type) {
		this.client_os_type = client_os_type;
	} 
	public String getIpaddr() {
		return ipaddr;
	}
	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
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
	public int getHd_hwaddr_count() {
		return hd_hwaddr_count;
	}
	public void setHd_hwaddr_count(int hd_hwaddr_count) {
		this.hd_hwaddr_count = hd_hwaddr_count;
	}
	public List<String> getHd_hwaddr_list() {
		return hd_hwaddr_list;
	}
	public void setHd_hwaddr_list(List<String> hd_hwaddr_list) {
		this.hd_hwaddr_list = hd_hwaddr_list;
	}

	 
	
}
