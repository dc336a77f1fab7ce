/*
 * Holds a ticket and a random password that have getters only. The int result is the one field
 * this class lets callers set.
 */
package com.welvobex.sslvpn.development.model;

public class SmsValidation {

	private String stringTicket;
	private String rand_pass;
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public String getRand_pass() {
		return rand_pass;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
