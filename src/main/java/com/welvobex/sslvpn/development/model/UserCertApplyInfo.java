/*
 * Holds the inputs for a user certificate application: the subject's country, province, city,
 * company, department, name and email, plus a password, a data string, a validity count in days
 * and a license string. It also carries the int result. Values are stored exactly as given.
 */
package com.welvobex.sslvpn.development.model;

public class UserCertApplyInfo {

	private String countries;
	private String provinces;
	private String city;
	private String company;
	private String department;
	private String name;
	private String email;
	private String passwd;
	private String data;
	/**
	 * Stored without any range check, so zero or a negative count is kept unchanged.
	 */
	private int days;
	/**
	 * UserCertDownloadInfo has a field with the same name, but nothing in this class copies a
	 * value between the two.
	 */
	private String certLicense;
	private int result;

	public String getCountries() {
		return countries;
	}
	public void setCountries(String countries) {
		this.countries = countries;
	}
	public String getProvinces() {
		return provinces;
	}
	public void setProvinces(String provinces) {
		this.provinces = provinces;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public int getDays() {
		return days;
	}
	public void setDays(int days) {
		this.days = days;
	}
	public String getCertLicense() {
		return certLicense;
	}
	public void setCertLicense(String certLicense) {
		this.certLicense = certLicense;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
