/*
 * Carries a logout exchange: the session ticket string, an error number and a result code. The
 * result has only a setter, so it can be written but not read back through this class.
 */
package com.welvobex.sslvpn.development.model;

public class LogoutReqRsp {

	private String stringTicket;
	private int errno;
	private int result;

	public String getStringTicket() {
		return stringTicket;
	}
	public void setStringTicket(String stringTicket) {
		this.stringTicket = stringTicket;
	}
	public int getErrno() {
		return errno;
	}
	public void setErrno(int errno) {
		this.errno = errno;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
