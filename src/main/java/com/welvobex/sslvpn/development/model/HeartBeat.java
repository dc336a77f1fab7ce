/*
 * Pairs a stringTicket, which has only a getter, with a result, which has only a setter.
 */
package com.welvobex.sslvpn.development.model;

public class HeartBeat {

	private String stringTicket;
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
