/*
 * Serializable pair of an int id and a name, stored exactly as given with no checks.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

public class RdpGList implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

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
}
