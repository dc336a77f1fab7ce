/*
 * Integer message tags, mostly written in hex, plus one mutable flag. Every tag value is distinct;
 * most carry 0x0200 in their upper 16 bits, a few 0x0100 or 0x0013, and TICKETLEN is a plain 32
 * among them.
 */
package com.welvobex.sslvpn.development.tool;

public class MsgSacTag {
	//对于代理访问类型的定义
	public static final int PROXY_ACESS = 0x01000001;
    public static final int NC_ACESS = 0x01000002;
	public static final int TICKETLEN = 32;
	//登陆各种依赖消息定义
	public static final int GET_PORTAL = 0x02000202;
	public static final int LOGIN = 0x02000203;
	public static final int LOGIN_CHOICE = 0x02000204;
	public static final int GET_USERDATA = 0x02000205;
	public static final int APPLY_USER_CERT = 0x0013000F;
	public static final int DOWNLOAD_USER_CERT = 0x00130011;
	//添加子验证响应
	public static final int SUB_AUTH = 0x0200020E;
	//心跳包标记
	public static final int HEART_BEAT = 0x0200020A;
	//OEM
	public static final int MSG_OEM_EXTRA = 0x02000216;
	public static final int DOWNLOAD_USER_CERT_STATUS = 0x00130020;
	//退出相关消息
	public static final int LOGOUT = 0x02000207;
	//绑定主机ip地址
	public static final int PUT_HOSTBIND = 0x02000206;
	//服务删除
	public static final int DELETE_SERVICE = 0x02000209;
	//申请服务
	public static final int APPLY_SERVICE = 0x02000208;
	//修改密码
	public static final int UPDATE_PASSWD = 0x0200000E;
	//修改密码json
	public static final int UPDATE_PASSWD_JSON = 0x0200020B;
	//添加动态口令验证
	public static final int SMS_SEND = 0x0200020C;
	public static final int SMS_VALIDATION = 0x0200020D;
	public static final int WOL =  0x0200001B;
	/**
	 * The only non-final member: a process-wide switch that starts false and keeps whatever any
	 * caller last set until the process ends.
	 */
	public static boolean changePasswdMask  = false;//修改密码过程中的标记
	
	
	//产品数据请求
	public static final int PRD_DATA =0x0100000A;
	//密码初始化修改
	public static final int PASSWORD_INIT = 0x0200041A;
	public static final int PASSWORD_RESET = 0x0200041C;
	public static final int PASSWORD_WILL_OVERDUE = 0x02000429;
	public static final int PASSWORD_UPDATE = 0x0200041E;
	
}
