/*
 * Carries an SMS send exchange: the session ticket, a phone number, a send type stored as a
 * string, and an int result. Each field has a getter and a setter and is stored without checks.
 */
package com.welvobex.sslvpn.development.model;

public class SmsSend {

	private String stringTicket;
	private String phone;
	private String send_type;
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getSend_type() {
		return send_type;
	}
	public void setSend_type(String send_type) {
		this.send_type = send_type;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
