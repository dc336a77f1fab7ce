/*
 * Pairs a stringTicket with a service id, a service name and an int result, all through plain
 * accessors.
 */
package com.welvobex.sslvpn.development.model;

public class DeleteService {

	private String stringTicket;
	private int serviceid;
	private String service_name;
	/**
	 * result starts at 0, so an object whose result was never set cannot be told apart from one
	 * set to 0.
	 */
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	public int getServiceid() {
		return serviceid;
	}
	public void setServiceid(int serviceid) {
		this.serviceid = serviceid;
	}
	public String getService_name() {
		return service_name;
	}
	public void setService_name(String service_name) {
		this.service_name = service_name;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
