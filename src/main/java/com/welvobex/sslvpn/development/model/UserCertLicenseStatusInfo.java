/*
 * Holds a list of maps from string keys to untyped values, plus an int result. The list is stored
 * and returned by reference, so a caller's later edits show through.
 */
package com.welvobex.sslvpn.development.model;

import java.util.ArrayList;
import java.util.HashMap;

public class UserCertLicenseStatusInfo {

	private ArrayList<HashMap<String, Object>> arrayList;
	private int result;

	public ArrayList<HashMap<String, Object>> getArrayList() {
		return arrayList;
	}
	public void setArrayList(ArrayList<HashMap<String, Object>> arrayList) {
		this.arrayList = arrayList;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
