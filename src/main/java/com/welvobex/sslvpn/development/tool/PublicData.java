/*
 * Process-wide mutable state shared between screens through static fields, with no locking. Fields
 * are null until assigned, except isNeedRefresh (true), needReloadLocalApp (false),
 * ssoInjectScript (empty) and quickLanuchCacheList, an empty list created up front so it can be
 * added to directly; the other cache lists must be assigned before use.
 */
package com.welvobex.sslvpn.development.tool;

import com.welvobex.secmobi.model.AppLauncher;
import com.welvobex.secmobi.model.LocalAppItem;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.UserDataResponse;

import java.util.HashMap;
import java.util.List;

public class PublicData {
	//产品数据包接口
	public static GetPortal portal = null;
	
	public static  List<AppLauncher> appLauncherList = null;

	public static boolean isNeedRefresh = true;
	//与下拉列表相同的数据
	public static  List<LocalAppItem> appItemList = null;
	//资源页显示时，要去本地获取应用信息
	public static  boolean needReloadLocalApp =false;
	
	//分辨率
	public static String resolutions;
	
	public static String ssoInjectScript = "";
	public static LoginInfo loginInfo = null;
	//启动代理用的登陆信息，主要是用户名和密码。
	public static LoginInfo trustLoginInfo = null;
	public static UserData userData = null;

	/**
	 * 从userdata中拿出userid和userName
	 */
	public static UserDataResponse userDataRsp = null;
	//hashmap
	public static HashMap<String,String> appSourceDirMap =null;
	//app更新缓存数据
	public static List<String> updateCacheList;
	//app卸载缓存数据
	public static List<String> unInstallCacheList;
	//app安装缓存数据
	public static List<String> installCacheList;
	//app快捷访问应用缓存数据
	public static List<String> quickLanuchCacheList = new java.util.ArrayList<String>();
	public static void setOnline(boolean onlineStatus) {
		
	}
	
}
