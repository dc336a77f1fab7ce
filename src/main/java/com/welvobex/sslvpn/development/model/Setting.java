/*
 * Holds one settings entry: an int id with a parameter code and its value. Values are kept as
 * strings, so callers convert numeric settings themselves.
 */
package com.welvobex.sslvpn.development.model;

public class Setting {

	private int id;
	private String paramcode;
	private String paramvalue;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getParamcode() {
		return paramcode;
	}
	public void setParamcode(String paramcode) {
		this.paramcode = paramcode;
	}
	public String getParamvalue() {
		return paramvalue;
	}
	public void setParamvalue(String paramvalue) {
		this.paramvalue = paramvalue;
	}
}
