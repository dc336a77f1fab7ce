/*
 * Integer codes by which parts of the client report a result or ask for a step, named by outcome.
 * All values in the class are distinct, so any of them can appear together in one switch, and a
 * new code needs a number not listed here. Every success/failure pair (SUCCESS/FAIL or OK/ERROR)
 * puts the failure code exactly one above the success code, and most pairs start on an even
 * number.
 */
package com.welvobex.sslvpn.development.tool;

public class MessageFlag {
	//对于消息返回标记值
	public static final int SSLSOCKET_SUCCESS = 0;
	/**
	 * 0 and 1 are the only codes below 16.
	 */
	public static final int SSLSOCKET_FAIL = 1;

	//预认证对于标记值		
	//portal地址
	public static final int PORTAL_SUCCESS = 16;
	public static final int PORTAL_FAIL = 17;
	//允许连接网络种类
	public static final int GETALLOWNET_SUCCESS = 18;
	public static final int GETALLOWNET_FAIL = 19;
	//域名ip转换
	public static final int DOMAINNAMEIP_SUCCESS = 48;
	/**
	 * 49 is followed by PINGTEST at 50, which has no failure partner.
	 */
	public static final int DOMAINNAMEIP_FAIL = 49;
	//ping test
	public static final int PINGTEST = 50;

	//登陆过程标记值
	public static final int LOGIN_SUCCESS = 32;
	/**
	 * 32 and 33 sit between the 16–19 and 48–50 groups, though declared after them.
	 */
	public static final int LOGIN_FAIL = 33;
	//对于选择过程标记值
	public static final int CHOICE_SUCCESS = 64;
	public static final int CHOICE_FAIL = 65;
	
	//返回手机端相关资源
	public static final int USERDATA_SUCCESS = 80;
	public static final int USERDATA_FAIL = 81;
	public static final int GET_APPSTORE_LIST = 82;
	
	/**
	 * Written in hex: 0x100 and 0x101 are 256 and 257, numbers no decimal code in this class
	 * repeats.
	 */
	public static final int SMS_SEND_SUCCESS = 0x100;
	
	public static final int SMS_SEND_FAIL =0x101;
	
	//更改密码
	public static final int UPDATE_PASSWORD_SUCCESS = 208;
	public static final int UPDATE_PASSWORD_FAIL = 209;
	
	//建立连接
	public static final int SERVERSOCKET_SUCCESS = 144;
	public static final int SERVERSOCKET_FAIL = 145;
	//代理访问消息
	public static final int PROXY_ACCESS_SUCCESS = 112;
	public static final int PROXY_ACCESS_FAIL = 113;
	//代理访问RDP协议
	public static final int PROXY_RDP_SUCCESS = 128;
	public static final int PROXY_RDP_FAIL = 129;
	
	//子认证消息标记
	public static final int SUB_AUTH_SUCCESS = 224;
	public static final int SUB_AUTH_FAIL = 225;
	
	//UKey证书消息标记
	public static final int SSL_CERT = 96;
	//退出相关消息
	public static final int LOGOUT_SUCCESS = 160;
	public static final int LOGOUT_FAIL = 161;
	
	public static final int LOGOUT_BACK_SUCCESS = 162;
	public static final int LOGOUT_BACK_FAIL = 163;

	/**
	 * 164 and 165 continue the 160–163 logout numbers but are not a success/failure pair.
	 */
	public static final int SLECETE_VPNADDR = 164;
	public static final int DELETE_VPNADDR = 165;
	

	
	//申请证书
	public static final int APPLYCERT_OK = 170;
	public static final int APPLYCERT_ERROR = 171;
	//下载证书地址
	public static final int DOWNLOADCERT_PATH_OK = 172;
	public static final int DOWNLOADCERT_PATH_ERROR = 173;
	//下载证书
	public static final int DOWNLOADCERT_OK = 174;
	public static final int DOWNLOADCERT_ERROR = 175;	
	//证书绑定主机
	public static final int PUTHOSTBIND_SUCCESS = 176;
	public static final int PUTHOSTBIND_FAIL = 177;
	//下载证书状态
	public static final int	DOWNLOAD_CERT_STATUS_OK = 179;
	public static final int DOWNLOAD_CERT_STATUS_ERROR = 180;
	//删除证书
	public static final int DELETE_CERT_NOEXISTS = 178;
	public static final int DELETE_CERT_OK = 181;
	public static final int DELETE_CERT_ERROR = 182;
	
	
	
	//心跳包
	public static final int HEART_BEAT_SUCCESS = 192;
	public static final int HEART_BEAT_FAIL = 193;
	
	//更新软件
	public static final int UPDATE_SOFT_YES = 305;
	/**
	 * The UPDATE_SOFT codes run 305 to 311 consecutively, one code per update state instead of a
	 * pair.
	 */
	public static final int UPDATE_SOFT_NO = 306;
	public static final int UPDATE_SOFT_ING = 307;
	public static final int UPDATE_SOFT_FINISH = 308;
	public static final int UPDATE_SOFT_NO_SDKARD = 309;
	public static final int UPDATE_SOFT_HTTP_ERR = 310;
	public static final int UPDATE_SOFT_EXCEPTION = 311;
	//申请服务
	public static final int APPLY_SERVICE_SUCCESS = 240;
	public static final int APPLY_SERVICE_FAIL = 241;
	//删除服务
	public static final int DELETE_SERVICE_SUCCESS = 320;
	public static final int DELETE_SERVICE_FAIL= 321;
	
	//短信验证
	public static final int SMS_VALIDATION_SUCCESS = 272;
	public static final int SMS_VALIDATION_Fail = 273;
	
	//检查网络及定时消息
	public static final int NO_CHECK_BG_UPDATE = 274;
	/**
	 * 274 to 278 form one consecutive run shared by the background, replace and SMS timer
	 * messages.
	 */
	public static final int CHECK_BG_UPDATE = 275;
	//下载背景完毕
	public static final int DOWNLOAD_BG_OVER = 276;
	//替换下载资源（界面和资源）
	public static final int RELPACE_APP = 277;
	//短信倒计时和监听及过程延迟状态检测
	public static final int SMS_TIMER_UPDATE = 278;
	
	//更新密码或放弃更新密码
	public static final int PASSWORD_OVERDUE_UPDATE = 279;
	public static final int PASSWORD_OVERDUE_GIVEUP = 280;
	/**
	 * REPEAT_LOGIN is 282, but GIVEUP_REPEAT_LOGIN (284) is declared before AUTO_LOGIN (283), so
	 * declaration order does not follow the numbers here.
	 */
	public static final int PASSWORD_OVERDUE_GIVEUP_SUB = 281;
	//重复登陆
	public static final int REPEAT_LOGIN = 282;
	//放弃重复登陆
	public static final int GIVEUP_REPEAT_LOGIN = 284;
	//自动登录
	public static final int AUTO_LOGIN = 283;
	//proxy相关消息
	public static final int CLOSEPROXY = 529;
	//proxy处理显示UI
	public static final int DISPLAYUI = 528;
	//定时器退出
	public static final int FINISHACTIVITY = 530;
	//动态验证
	public static final int SMS_AUZ_SEND_SUCCESS = 531;
	/**
	 * CLOSEPROXY (529), DISPLAYUI (528), FINISHACTIVITY (530) and the SMS_AUZ codes fill 528 to
	 * 534, a block apart from 513–521.
	 */
	public static final int SMS_AUZ_SEND_FAIL = 532;
	public static final int SMS_AUZ_VALIDATION_SUCCESS = 533;
	public static final int SMS_AUZ_VALIDATION_FAIL = 534;
	 
	
	//VPN连接后，自动连接VPN  会智能选择IP
	public static final int AUTO_CONNECT_VPN =513;
	//VPN 注销后重新登录
	public static final int AUTO_LOGIN_VPN=514;
	//转换到其他activity
	public static final int GOTO_ABOUT_PAGE = 515;
	/**
	 * 513 to 521 run consecutively and contain no success/failure pairs.
	 */
	public static final int GOTO_VPNLOG_PAGE = 516;
	public static final int GOTO_STATI_PAGE = 517;
	
	//初始化
	public static final int INITMAINPAGE = 518;
	public static final int INITRESOURCEPAGE = 519;
	
	//重新显示
	public static final int REDISPLAYUI = 520;
	public static final int REJUMPSESSION = 521;
	
}
