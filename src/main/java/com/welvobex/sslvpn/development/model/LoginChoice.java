/*
 * Holds a stringTicket, an int choice and an int result through plain accessors; the ints start at
 * 0 and the string at null until set.
 */
package com.welvobex.sslvpn.development.model;

public class LoginChoice {

	private String stringTicket;
	private int choice;
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	public int getChoice() {
		return choice;
	}
	public void setChoice(int choice) {
		this.choice = choice;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
