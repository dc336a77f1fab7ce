/*
 * Describes one authentication method offered by the portal. It travels inside
 * GetPortal.getAuthsvr_list and is passed between screens as a Serializable bundle value, as
 * HistoryActivity does with its "server" result. Private fields go through getters and setters,
 * while the five public fields are read and written directly.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

public class AuthServer implements Serializable {

	/**
	 * The fixed serialVersionUID lets a serialized instance be read back while the fields stay
	 * compatible; removing fields or changing their types can still break deserialization.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int subId;
	/**
	 * HistoryActivity passes subName and subType, along with the alias address and port, to
	 * LoginInfoDB.findByField to find the saved login for this method.
	 */
	private String subName;
	private int subType;
	private String ip;
	private int port;
	private String subUserName;
	private int authTransFlag;
	private String transName;
	private String transPwd;
	private int SMSAuthFlag;
	private String cellPhone;
	private int smsSend;

	/**
	 * These public fields have no accessors and start at 0 or null until assigned.
	 */
	public int qrcode_flag;
	public int secid_flag;
	public String sub_auth_key_container;
	public String sub_auth_key_app;
	public String sub_auth_cert_type;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSubId() {
		return subId;
	}
	public void setSubId(int subId) {
		this.subId = subId;
	}
	public String getSubName() {
		return subName;
	}
	public void setSubName(String subName) {
		this.subName = subName;
	}
	public int getSubType() {
		return subType;
	}
	public void setSubType(int subType) {
		this.subType = subType;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getSubUserName() {
		return subUserName;
	}
	public void setSubUserName(String subUserName) {
		this.subUserName = subUserName;
	}
	public int getAuthTransFlag() {
		return authTransFlag;
	}
	public void setAuthTransFlag(int authTransFlag) {
		this.authTransFlag = authTransFlag;
	}
	public String getTransName() {
		return transName;
	}
	public void setTransName(String transName) {
		this.transName = transName;
	}
	public String getTransPwd() {
		return transPwd;
	}
	public void setTransPwd(String transPwd) {
		this.transPwd = transPwd;
	}
	public int getSMSAuthFlag() {
		return SMSAuthFlag;
	}
	public void setSMSAuthFlag(int SMSAuthFlag) {
		this.SMSAuthFlag = SMSAuthFlag;
	}
	public String getCellPhone() {
		return cellPhone;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public int getSmsSend() {
		return smsSend;
	}
	public void setSmsSend(int smsSend) {
		this.smsSend = smsSend;
	}

	/**
	 * The portal keeps its IamFlag in secid_flag.
	 */
	public int getOpt_flag() {
		// getOpt_flag has no field of its own, so it always equals secid_flag, and assigning
		// secid_flag changes both.
		return secid_flag;
	}
}
