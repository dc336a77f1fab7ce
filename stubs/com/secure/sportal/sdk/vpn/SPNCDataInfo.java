// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.sdk.vpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.secure.sportal.entry.SPServiceInfo;

/** Parameters of the "NC" tunnel handed to SPNCServiceManagement.startNC. */
public class SPNCDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte[] ticket;
	public String username;
	public String vpn_host;
	public int vpn_port;
	public String smxEncryptAlgorithm;
	public List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
	public boolean inetBlockingEnable;
	public String inetBlockingBlackList;
	public List<String> bypassIPs = new ArrayList<String>();
	public boolean toastMsg;
	public int errorTimes;
}
