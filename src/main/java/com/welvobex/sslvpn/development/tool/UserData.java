/*
 * Keeps the state of one gateway session in plain fields behind getters and setters, with no
 * checks on the values set. Because the class is Serializable, each non-transient field it holds
 * must itself be serializable, including the login reply, password policy and RDP services, or
 * writing it to a Bundle fails.
 */
package com.welvobex.sslvpn.development.tool;

import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.model.ServiceRDP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Session data of one gateway connection, handed between the screens in a Bundle.
 */
public class UserData implements Serializable {
	/**
	 * Fixed, so Java does not derive the class version from its shape; an object written before a
	 * field change can still be read back, with added fields at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	private String ip;
	private int port;
	private String domain;
	private PasswdPolicyClass passwdPolicy;
	private ArrayList<HashMap<String, Object>> lstLoginUserInfo;
	/**
	 * Both flags start true for each new object and change only through their setters.
	 */
	private boolean firstLogin = true;
	private boolean firstLoadResource = true;
	private String mainUser;
	private int mainAutherId;
	/**
	 * SmsAuzThread reads the ticket from this reply, so it must be set before that thread runs;
	 * when it is null, the thread's catch turns the call into the fail flag.
	 */
	private LoginResponse loginResponse;
	private boolean localUserLogin = false;
	private String localUserLoginName;
	private String localUserLoginPasswd;
	private boolean allowUserCert = false;
	private ServiceRDP serviceRDP;
	/**
	 * Starts empty and is never replaced, so it is never null.
	 */
	private ArrayList<ServiceRDP> httpProxyList = new ArrayList<ServiceRDP>();
	public String its_sso_url = "";

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public PasswdPolicyClass getPasswdPolicy() {
		return passwdPolicy;
	}

	public void setPasswdPolicy(PasswdPolicyClass passwdPolicy) {
		this.passwdPolicy = passwdPolicy;
	}

	public ArrayList<HashMap<String, Object>> getLstLoginUserInfo() {
		return lstLoginUserInfo;
	}

	public void setLstLoginUserInfo(ArrayList<HashMap<String, Object>> lstLoginUserInfo) {
		this.lstLoginUserInfo = lstLoginUserInfo;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isFirstLoadResource() {
		return firstLoadResource;
	}

	public void setFirstLoadResource(boolean firstLoadResource) {
		this.firstLoadResource = firstLoadResource;
	}

	public String getMainUser() {
		return mainUser;
	}

	public void setMainUser(String mainUser) {
		this.mainUser = mainUser;
	}

	public void setMainAutherId(int mainAutherId) {
		this.mainAutherId = mainAutherId;
	}

	public LoginResponse getLoginResponse() {
		return loginResponse;
	}

	public void setLoginResponse(LoginResponse loginResponse) {
		this.loginResponse = loginResponse;
	}

	/**
	 * Boxes the primitive field, so the Boolean returned is never null.
	 */
	public Boolean getlocalUserLogin() {
		return localUserLogin;
	}

	public void setlocalUserLogin(boolean localUserLogin) {
		this.localUserLogin = localUserLogin;
	}

	public String getlocalUserLoginName() {
		return localUserLoginName;
	}

	public void setlocalUserLoginName(String localUserLoginName) {
		this.localUserLoginName = localUserLoginName;
	}

	public String getlocalUserLoginPasswd() {
		return localUserLoginPasswd;
	}

	public void setlocalUserLoginPasswd(String localUserLoginPasswd) {
		this.localUserLoginPasswd = localUserLoginPasswd;
	}

	public boolean getAllowUserCert() {
		return allowUserCert;
	}

	public void setAllowUserCert(boolean allowUserCert) {
		this.allowUserCert = allowUserCert;
	}

	public ServiceRDP getServiceRDP() {
		return serviceRDP;
	}

	public void setServiceRDP(ServiceRDP serviceRDP) {
		this.serviceRDP = serviceRDP;
	}

	/**
	 * Adds the service only when no equal element is found by a linear scan using equals, so
	 * repeated adds keep one entry.
	 */
	public void addHttpProxyList(ServiceRDP service) {
		if (!httpProxyList.contains(service)) {
			httpProxyList.add(service);
		}
	}
}
