package com.welvobex.sslvpn.development.model;

/**
 * A service as the service list shows it. The group setters keep the names the list code uses.
 */
public class ServiceRDP extends ServiceExt {

	private static final long serialVersionUID = 1L;

	private int rdpOptimize;

	public void setGroupId(int groupId) {
		setGroup_id(groupId);
	}
	public void setGroupName(String groupName) {
		setGroup_name(groupName);
	}
	public void setRdpOptimize(int rdpOptimize) {
		this.rdpOptimize = rdpOptimize;
	}
}
