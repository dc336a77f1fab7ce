package com.welvobex.sslvpn.development.tool;

/**
 * A string read from a reply buffer and the offset just after it.
 */
public class HelpData {
	private String info;
	private int offset;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
