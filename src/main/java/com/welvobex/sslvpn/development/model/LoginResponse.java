/*
 * Holds the outcome of a login: a result code, the ticket in both byte and string form, login time
 * and address, user and main-user names and ids, transfer credentials, phone and SMS flags,
 * sub-auth and authenticator ids, language and timeout. Public fields add antivirus, QR and key
 * settings, an error counter, a JSON string and a package name list. Being Serializable, it can be
 * passed between screens in a bundle along with all its fields.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoginResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int result;
	/**
	 * ticket and stringTicket are stored separately, so setting one leaves the other unchanged.
	 * getTicket returns the stored array itself, so changes a caller makes to it show up in this
	 * object.
	 */
	private byte[] ticket;
	private String stringTicket;
	private String login_time;
	private String ipaddr;
	private String user_name;
	private String mainUser_name;
	private String transname;
	private String transpasswd;
	private String cellPhone;
	private String subAuthName;
	private String subUserName;
	private String auther_name;
	private int changePWDMask;
	private int if_login_repeat;
	/**
	 * SMSAuzFlag and SMSAuthFlag are two distinct fields with their own accessors; setting one
	 * does not affect the other.
	 */
	private int SMSAuzFlag;
	private int user_id;
	private int mainUser_id;
	private int lang;
	private int user_timeout;
	private int authNextFlag;
	private int smsSend;
	private int authTransFlag;
	private int SMSAuthFlag;
	private int authID;
	private int subAuthID;
	private int subAuthType;
	/**
	 * auther_id, authID and subAuthID are independent ints, and nothing here keeps them consistent
	 * with one another.
	 */
	private int auther_id;
	private String ip;
	private int port;

	/**
	 * antivirus is a boolean here while GetPortal keeps antivirus as an int, so copying between
	 * the two needs a conversion.
	 */
	public boolean antivirus;
	public int eid;
	public int auth_type;
	public int qrcode_flag;
	/**
	 * secid_flag and the sub_auth_* fields share names and types with AuthServer's public fields,
	 * but each class keeps its own copy.
	 */
	public int secid_flag;
	public int errorleft_times;
	public String emark;
	/**
	 * loginjson is kept as a raw String; nothing here parses it.
	 */
	public String loginjson;
	public String sub_auth_key_container;
	public String sub_auth_key_app;
	public String sub_auth_cert_type;
	/**
	 * Each instance starts with its own empty ArrayList, so the list is never null unless it is
	 * reassigned, and it serializes with the object.
	 */
	public List<String> package_name_list = new ArrayList<String>();

	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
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
	public String getLogin_time() {
		return login_time;
	}
	public void setLogin_time(String login_time) {
		this.login_time = login_time;
	}
	public String getIpaddr() {
		return ipaddr;
	}
	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getMainUser_name() {
		return mainUser_name;
	}
	public void setMainUser_name(String mainUser_name) {
		this.mainUser_name = mainUser_name;
	}
	public String getTransname() {
		return transname;
	}
	public void setTransname(String transname) {
		this.transname = transname;
	}
	public String getTranspasswd() {
		return transpasswd;
	}
	public void setTranspasswd(String transpasswd) {
		this.transpasswd = transpasswd;
	}
	public String getCellPhone() {
		return cellPhone;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public String getSubAuthName() {
		return subAuthName;
	}
	public void setSubAuthName(String subAuthName) {
		this.subAuthName = subAuthName;
	}
	public String getSubUserName() {
		return subUserName;
	}
	public void setSubUserName(String subUserName) {
		this.subUserName = subUserName;
	}
	public String getAuther_name() {
		return auther_name;
	}
	public void setAuther_name(String auther_name) {
		this.auther_name = auther_name;
	}
	public int getChangePWDMask() {
		return changePWDMask;
	}
	public void setChangePWDMask(int changePWDMask) {
		this.changePWDMask = changePWDMask;
	}
	public int getIf_login_repeat() {
		return if_login_repeat;
	}
	public void setIf_login_repeat(int if_login_repeat) {
		this.if_login_repeat = if_login_repeat;
	}
	public int getSMSAuzFlag() {
		return SMSAuzFlag;
	}
	public void setSMSAuzFlag(int SMSAuzFlag) {
		this.SMSAuzFlag = SMSAuzFlag;
	}
	public int getUser_id() {
		return user_id;
	}
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	public int getMainUser_id() {
		return mainUser_id;
	}
	public void setMainUser_id(int mainUser_id) {
		this.mainUser_id = mainUser_id;
	}
	public void setLang(int lang) {
		this.lang = lang;
	}
	public void setUser_timeout(int user_timeout) {
		this.user_timeout = user_timeout;
	}
	public int getAuthNextFlag() {
		return authNextFlag;
	}
	public void setAuthNextFlag(int authNextFlag) {
		this.authNextFlag = authNextFlag;
	}
	public int getSmsSend() {
		return smsSend;
	}
	public void setSmsSend(int smsSend) {
		this.smsSend = smsSend;
	}
	public int getAuthTransFlag() {
		return authTransFlag;
	}
	public void setAuthTransFlag(int authTransFlag) {
		this.authTransFlag = authTransFlag;
	}
	public int getSMSAuthFlag() {
		return SMSAuthFlag;
	}
	public void setSMSAuthFlag(int SMSAuthFlag) {
		this.SMSAuthFlag = SMSAuthFlag;
	}
	public int getAuthID() {
		return authID;
	}
	public void setAuthID(int authID) {
		this.authID = authID;
	}
	public int getSubAuthID() {
		return subAuthID;
	}
	public void setSubAuthID(int subAuthID) {
		this.subAuthID = subAuthID;
	}
	public int getSubAuthType() {
		return subAuthType;
	}
	public void setSubAuthType(int subAuthType) {
		this.subAuthType = subAuthType;
	}
	public int getAuther_id() {
		return auther_id;
	}
	public void setAuther_id(int auther_id) {
		this.auther_id = auther_id;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setPort(int port) {
		this.port = port;
	}
}
