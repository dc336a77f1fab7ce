package com.welvobex.sslvpn.development.tool;

/**
 * Set before a remote desktop session starts; read by the RDP side.
 */
public class RdpResultValueClass {
	public static boolean RESULTMASK = false;
}
