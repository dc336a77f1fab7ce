/*
 * Carries a password-change exchange: the ticket in two forms, the user name, the old and new
 * passwords, the user type, authser_id and an int result, plus a public emark field with no
 * accessors.
 */
package com.welvobex.sslvpn.development.model;

public class UpdatePassword {

	/**
	 * The byte[] ticket and stringTicket are independent, so setting one never updates the other.
	 * setTicket stores the caller's array itself, not a copy, so later writes to that array show
	 * through getTicket.
	 */
	private byte[] ticket;
	private String stringTicket;
	private String userName;
	private String password_old;
	private String password_new;
	private int userType;
	private int authser_id;
	private int result;

	/**
	 * This public field has no getter or setter and is read and written directly.
	 */
	public String emark;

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
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword_old() {
		return password_old;
	}
	public void setPassword_old(String password_old) {
		this.password_old = password_old;
	}
	public String getPassword_new() {
		return password_new;
	}
	public void setPassword_new(String password_new) {
		this.password_new = password_new;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public int getAuthser_id() {
		return authser_id;
	}
	public void setAuthser_id(int authser_id) {
		this.authser_id = authser_id;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
