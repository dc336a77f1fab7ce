/*
 * Serializable set of values for a user reply: a result code, user identity and credential
 * strings, many int flags and counts, and several lists. Most values sit in private fields behind
 * getters and setters that store and return them unchanged. The SP entry lists, the user policy
 * and two extra settings are public fields that are read and written directly. Each count or
 * length field is stored apart from the list or string beside it, so whoever fills the object sets
 * both.
 */
package com.welvobex.sslvpn.development.model;

import com.secure.sportal.entry.IPHost;
import com.secure.sportal.entry.SPLoadItem;
import com.secure.sportal.entry.SPServiceGroupInfo;
import com.secure.sportal.entry.SPServiceSSOInfo;
import com.secure.sportal.entry.SPServiceSSOSubInfo;
import com.secure.sportal.entry.SPUserPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserDataResponse implements Serializable {
	
	/**
	 * A fixed UID means Java serialization does not compute one from the field layout, so adding
	 * fields alone does not break reading older streams.
	 */
	private static final long serialVersionUID = 1L;
	
	private int result;
	private String machine_id;
	private int vpn_cpu;
	private int hbd_flag;
	private int auth_svr_id;
	private int user_id;
	private String user_name;
	/**
	 * An ordinary non-transient field, so it is written out whenever this object is serialized.
	 */
	private String user_password;
	private String user_domain;
	private int user_cred_type;
	private String user_cert_cn;
	private int user_timeout;
	private int dev_time;
	private int block_internet;
	private String block_internet_iprules;
	/**
	 * iphost_count is not tied to iphosts.size(), and nothing here updates one from the other.
	 */
	private int iphost_count;
	private int client_autologin_flag;
	private int ukey_count;
	private int pia_mode;
	private int vsd_type;
	private int vsd_disk;
	private int vsd_watermark;
	private int vsd_serial;
	private int vsd_parallel;
	private int vsd_cdrom;
	private int vsd_udisk;
	private int vsd_proctl_allow_count;
	private int vsd_action;
	private int vsd_action_net;
	private int vsd_net_allow_count_net;
	private int svc_count;
	private int service_ext_len;
	private int service_ext_count;
	/**
	 * Null until setService_ext_list runs, unlike the public lists below, which start empty.
	 * service_ext_len and service_ext_count are stored independently of it.
	 */
	private List<ServiceExt> service_ext_list;
	private String wol;
	/**
	 * Kept as its own number, not computed from host_security.
	 */
	private int host_security_length;
	private String host_security;
	/**
	 * The spelling matches its getter and setter, and bean-style introspection names properties
	 * after accessors, so renaming only the field leaves the property name rdpgroupListLenght
	 * unchanged.
	 */
	private int rdpgroupListLenght;
	/**
	 * Null until set. It is reached through getRdpG_list/setRdpG_list, so introspection reports
	 * the property as rdpG_list, not rdpGList.
	 */
	private List<RdpGList> rdpGList;
	/**
	 * An explicit zero, the same value an int field gets by default.
	 */
	private int rdpOptimize=0;
	
	/**
	 * Public fields with no accessors. smxAlgCipher starts as an empty string, not null.
	 */
	public int noBlockHeaderEnabled = 0;
	public String smxAlgCipher = "";
	
	/**
	 * These fields are not transient, so serializing succeeds only if IPHost, SPLoadItem,
	 * SPUserPolicy and the SSO and group entry types are themselves serializable, as ServiceExt
	 * and RdpGList elements must be. Each collection starts empty, so callers can add to it
	 * without a null check.
	 */
	public List<IPHost>  iphosts = new ArrayList<IPHost>();
	public List<SPLoadItem> loads = new ArrayList<SPLoadItem>();
	/**
	 * A new SPUserPolicy is built for every instance, so each response owns its own policy object
	 * from construction.
	 */
	public SPUserPolicy   policy = new SPUserPolicy();
	public List<SPServiceSSOInfo> ssoList = new ArrayList<SPServiceSSOInfo>();
	public List<SPServiceSSOSubInfo> ssoSubList = new ArrayList<SPServiceSSOSubInfo>();
	public List<SPServiceGroupInfo>  svcGroupList = new ArrayList<SPServiceGroupInfo>();
	
	
	 
	/**
	 * A plain int with no range check; it reads 0 until setResult runs.
	 */
	public int getResult() {
		return result;
	}
	
	public void setResult(int result) {
		this.result = result;
	}
	
	public String getMachine_id() {
		return machine_id;
	}
	
	public void setMachine_id(String machine_id) {
		this.machine_id = machine_id;
	}
	
	public int getVpn_cpu() {
		return vpn_cpu;
	}
	 
	public void setVpn_cpu(int vpn_cpu) {
		this.vpn_cpu = vpn_cpu;
	}
	
	public int getHbd_flag() {
		return hbd_flag;
	}
	
	public void setHbd_flag(int hbd_flag) {
		this.hbd_flag = hbd_flag;
	}
	
	public int getAuth_svr_id() {
		return auth_svr_id;
	}
	
	public void setAuth_svr_id(int auth_svr_id) {
		this.auth_svr_id = auth_svr_id;
	}
	
	public int getUser_id() {
		return user_id;
	}
	
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	
	public String getUser_name() {
		return user_name;
	}
	
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	
	public String getUser_password() {
		return user_password;
	}
	
	public void setUser_password(String user_password) {
		this.user_password = user_password;
	}
	
	public String getUser_domain() {
		return user_domain;
	}
	
	public void setUser_domain(String user_domain) {
		this.user_domain = user_domain;
	}
	
	public int getUser_cred_type() {
		return user_cred_type;
	}
	
	public void setUser_cred_type(int user_cred_type) {
		this.user_cred_type = user_cred_type;
	}
	
	public String getUser_cert_cn() {
		return user_cert_cn;
	}
	
	public void setUser_cert_cn(String user_cert_cn) {
		this.user_cert_cn = user_cert_cn;
	}
	
	public int getUser_timeout() {
		return user_timeout;
	}
	
	public void setUser_timeout(int user_timeout) {
		this.user_timeout = user_timeout;
	}
	
	public int getDev_time() {
		return dev_time;
	}
	
	public void setDev_time(int dev_time) {
		this.dev_time = dev_time;
	}
	
	public int getBlock_internet() {
		return block_internet;
	}
	
	public void setBlock_internet(int block_internet) {
		this.block_internet = block_internet;
	}
	
	public String getBlock_internet_iprules() {
		return block_internet_iprules;
	}
	
	public void setBlock_internet_iprules(String block_internet_iprules) {
		this.block_internet_iprules = block_internet_iprules;
	}
	
	public int getIphost_count() {
		return iphost_count;
	}
	
	public void setIphost_count(int iphost_count) {
		this.iphost_count = iphost_count;
	}
	
	public int getClient_autologin_flag() {
		return client_autologin_flag;
	}
	
	public void setClient_autologin_flag(int client_autologin_flag) {
		this.client_autologin_flag = client_autologin_flag;
	}
	
	public int getUkey_count() {
		return ukey_count;
	}
	
	public void setUkey_count(int ukey_count) {
		this.ukey_count = ukey_count;
	}
	
	public int getPia_mode() {
		return pia_mode;
	}
	
	public void setPia_mode(int pia_mode) {
		this.pia_mode = pia_mode;
	}
	
	public int getVsd_type() {
		return vsd_type;
	}
	
	public void setVsd_type(int vsd_type) {
		this.vsd_type = vsd_type;
	}
	
	public int getVsd_disk() {
		return vsd_disk;
	}
	
	public void setVsd_disk(int vsd_disk) {
		this.vsd_disk = vsd_disk;
	}
	
	public int getVsd_watermark() {
		return vsd_watermark;
	}
	
	public void setVsd_watermark(int vsd_watermark) {
		this.vsd_watermark = vsd_watermark;
	}

	public int getVsd_serial() {
		return vsd_serial;
	}

	public void setVsd_serial(int vsd_serial) {
		this.vsd_serial = vsd_serial;
	}

	public int getVsd_parallel() {
		return vsd_parallel;
	}

	public void setVsd_parallel(int vsd_parallel) {
		this.vsd_parallel = vsd_parallel;
	}

	public int getVsd_cdrom() {
		return vsd_cdrom;
	}

	public void setVsd_cdrom(int vsd_cdrom) {
		this.vsd_cdrom = vsd_cdrom;
	}

	public int getVsd_udisk() {
		return vsd_udisk;
	}

	public void setVsd_udisk(int vsd_udisk) {
		this.vsd_udisk = vsd_udisk;
	}

	public int getVsd_action() {
		return vsd_action;
	}

	public void setVsd_action(int vsd_action) {
		this.vsd_action = vsd_action;
	}

	public int getVsd_proctl_allow_count() {
		return vsd_proctl_allow_count;
	}

	public void setVsd_proctl_allow_count(int vsd_proctl_allow_count) {
		this.vsd_proctl_allow_count = vsd_proctl_allow_count;
	}

	public int getVsd_action_net() {
		return vsd_action_net;
	}

	public void setVsd_action_net(int vsd_action_net) {
		this.vsd_action_net = vsd_action_net;
	}

	public int getVsd_net_allow_count_net() {
		return vsd_net_allow_count_net;
	}

	public void setVsd_net_allow_count_net(int vsd_net_allow_count_net) {
		this.vsd_net_allow_count_net = vsd_net_allow_count_net;
	}

	public int getSvc_count() {
		return svc_count;
	}

	public void setSvc_count(int svc_count) {
		this.svc_count = svc_count;
	}

	public int getService_ext_len() {
		return service_ext_len;
	}

	public void setService_ext_len(int service_ext_len) {
		this.service_ext_len = service_ext_len;
	}

	public int getService_ext_count() {
		return service_ext_count;
	}

	public void setService_ext_count(int service_ext_count) {
		this.service_ext_count = service_ext_count;
	}

	public List<ServiceExt> getService_ext_list() {
		return service_ext_list;
	}

	/**
	 * Stores the caller's list reference, so later changes to that list show through the getter.
	 */
	public void setService_ext_list(List<ServiceExt> service_ext_list) {
		this.service_ext_list = service_ext_list;
	}

	public String getWol() {
		return wol;
	}

	public void setWol(String wol) {
		this.wol = wol;
	}

	public int getHost_security_length() {
		return host_security_length;
	}

	public void setHost_security_length(int host_security_length) {
		this.host_security_length = host_security_length;
	}

	public String getHost_security() {
		return host_security;
	}

	public void setHost_security(String host_security) {
		this.host_security = host_security;
	}

	public int getRdpgroupListLenght() {
		return rdpgroupListLenght;
	}

	public void setRdpgroupListLenght(int rdpgroupListLenght) {
		this.rdpgroupListLenght = rdpgroupListLenght;
	}

	public List<RdpGList> getRdpG_list() {
		return rdpGList;
	}

	public void setRdpG_list(List<RdpGList> rdpGList) {
		this.rdpGList = rdpGList;
	}
	
	/**
	 * Stores and returns the int with no range check; the setter simply comes before its getter
	 * here.
	 */
	public void setRdpOptimize(int optimize){
		rdpOptimize = optimize;
	}
	public int getRdpOptimize(){
		return rdpOptimize;
	}
}
