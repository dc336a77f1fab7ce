/*
 * Serializable description of one gateway service: access settings, addresses and ports, display
 * options, an account, group data and schedule values. It can also turn itself into the SDK's
 * SPServiceInfo. Private fields are reached through getter and setter pairs, while a second set of
 * public fields has no accessors and is read and written directly. toSPServiceInfo draws on both
 * sets, so a service bound for the SDK needs id, service_name, server_name and access_type set
 * through setters, and ip_start, ip_end and ports_str assigned directly. ServiceRDP extends this
 * class and maps its group setters onto group_id and group_name.
 */
package com.welvobex.sslvpn.development.model;

import com.secure.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceExt implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int access_type;
	private String remark;
	private String service_name;
	private String path;
	private String server_name;
	private String ip_list;
	private int type;
	private int service_from;
	/**
	 * port_list is a separate string from the public ports_str and portList. toSPServiceInfo
	 * copies only ports_str, so setting port_list alone leaves info.ports holding whatever
	 * ports_str holds.
	 */
	private String port_list;
	private int thru_value;
	private int thru_yn;
	private boolean hide;
	private String urlPath;
	private String account;
	private String password;
	private int color;
	private int icon;
	private int sdcard_use;
	private int account_type;
	private int window_size;
	private String work_dir;
	private String work_program;
	private int enable_pd;
	private String clound_1;
	private String clound_2;
	private String clound_3;
	/**
	 * group_id is separate from the public groupid field. setGroup_id, and ServiceRDP.setGroupId
	 * through it, change only group_id.
	 */
	private int group_id;
	private String group_name;
	private int schedule;
	private int hostcheck;
	private int aapp_count;

	/**
	 * From here on, the public fields have no getters or setters, so callers read and assign them
	 * directly.
	 */
	public String bind_app_pkgname;
	public String bind_app_sign;
	public String bind_username;
	public String bind_password;
	public int groupid;
	/**
	 * Starts as an empty ArrayList, so a new instance never returns null here until something
	 * assigns null to this public field.
	 */
	public List<Integer> in_groups = new ArrayList<Integer>();
	public boolean its_sso_enable;
	public String ip_start;
	public String ip_end;
	/**
	 * Because of the wildcard type, elements can be read only as Object, and nothing but null can
	 * be added through this reference.
	 */
	public List<?> portList;
	public String ports_str;
	public int access_agent;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getAccess_type() {
		return access_type;
	}
	public void setAccess_type(int access_type) {
		this.access_type = access_type;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getService_name() {
		return service_name;
	}
	public void setService_name(String service_name) {
		this.service_name = service_name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getServer_name() {
		return server_name;
	}
	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}
	public String getIp_list() {
		return ip_list;
	}
	public void setIp_list(String ip_list) {
		this.ip_list = ip_list;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getService_from() {
		return service_from;
	}
	public void setService_from(int service_from) {
		this.service_from = service_from;
	}
	public String getPort_list() {
		return port_list;
	}
	public void setPort_list(String port_list) {
		this.port_list = port_list;
	}
	public int getThru_value() {
		return thru_value;
	}
	public void setThru_value(int thru_value) {
		this.thru_value = thru_value;
	}
	public int getThru_yn() {
		return thru_yn;
	}
	public void setThru_yn(int thru_yn) {
		this.thru_yn = thru_yn;
	}
	public boolean getHide() {
		return hide;
	}
	public void setHide(boolean hide) {
		this.hide = hide;
	}
	public String getUrlPath() {
		return urlPath;
	}
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public int getSdcard_use() {
		return sdcard_use;
	}
	public void setSdcard_use(int sdcard_use) {
		this.sdcard_use = sdcard_use;
	}
	public int getAccount_type() {
		return account_type;
	}
	public void setAccount_type(int account_type) {
		this.account_type = account_type;
	}
	public int getWindow_size() {
		return window_size;
	}
	public void setWindow_size(int window_size) {
		this.window_size = window_size;
	}
	public String getWork_dir() {
		return work_dir;
	}
	public void setWork_dir(String work_dir) {
		this.work_dir = work_dir;
	}
	public String getWork_program() {
		return work_program;
	}
	public void setWork_program(String work_program) {
		this.work_program = work_program;
	}
	public int getEnable_pd() {
		return enable_pd;
	}
	public void setEnable_pd(int enable_pd) {
		this.enable_pd = enable_pd;
	}
	public String getClound_1() {
		return clound_1;
	}
	public void setClound_1(String clound_1) {
		this.clound_1 = clound_1;
	}
	public String getClound_2() {
		return clound_2;
	}
	public void setClound_2(String clound_2) {
		this.clound_2 = clound_2;
	}
	public String getClound_3() {
		return clound_3;
	}
	public void setClound_3(String clound_3) {
		this.clound_3 = clound_3;
	}
	public int getGroup_id() {
		return group_id;
	}
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}
	public String getGroup_name() {
		return group_name;
	}
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}
	public int getSchedule() {
		return schedule;
	}
	public void setSchedule(int schedule) {
		this.schedule = schedule;
	}
	public int getHostcheck() {
		return hostcheck;
	}
	public void setHostcheck(int hostcheck) {
		this.hostcheck = hostcheck;
	}
	public int getAapp_count() {
		return aapp_count;
	}
	public void setAapp_count(int aapp_count) {
		this.aapp_count = aapp_count;
	}

	/**
	 * The service as the SDK takes it (session services and tunnel routes).
	 */
	public SPServiceInfo toSPServiceInfo(boolean rdpOptimize) {
		// Fills a fresh SPServiceInfo with eight values: id, name, access type, host, the start
		// and end of the address range, the port string and the rdp flag. No other field of this
		// class is carried over.
		SPServiceInfo info = new SPServiceInfo();
		info.id = id;
		info.name = service_name;
		info.access_type = access_type;
		info.host = server_name;
		info.ip_start = ip_start;
		info.ip_end = ip_end;
		info.ports = ports_str;
		// The flag comes from the argument, not from this object. ServiceRDP keeps its own int
		// rdpOptimize, which this method does not read.
		info.rdp_optimize = rdpOptimize;
		return info;
	}
}
