/*
 * Holds shared constants: a preferences name, setting keys with their default values, version and
 * image file names, download paths, and int codes for image types, for GET_HISTORY through
 * CHG_PASSWD, and for lock-set point states. Nothing is computed; each value is a compile-time
 * literal.
 */
package com.welvobex.sslvpn.development.tool;

public class Constants {
	public static final String PreferencesName = "com.esg360.vpnclient.sp.sslvpn";
	/**
	 * Each setting key is paired with the default declared right after it, and both are strings.
	 */
	public static final String SETTING_HELP_CODE = "2001";
	public static final String SETTING_HELP_DEFAULT_VALUE = "0";
	public static final String SETTING_VERSION_CODE = "1001";
	public static final String SETTING_VERSION_DEFAULT = "1.0";
	public static final String SETTING_BG_CODE = "3001";
	public static final String SETTING_BG_DEFAULT_VALUE = "0";
	public static final String VERSION_DEFAULT = "version.xml";
	public static final String VERSION_SOFTWARE = "sslvpn-version.xml";
	public static final String VERSION_SOFTWARE_NAME = "android-version.xml";
	public static final String VPN_RESOURCE_TEST = "http://203.0.113.46/app/";
	/**
	 * These two paths start and end with a slash and carry no scheme or host.
	 */
	public static final String VPN_RESOURCE = "/download/mobile/resource/";
	public static final String VPN_SOFTWARE = "/download/mobile/software/";
	public static final String BACKGROUND = "background.png";
	public static final String BACKGROUND_H = "background_h.png";
	public static final String LISTBACKGROUND = "listbackground.png";
	public static final String LISTBACKGROUND_H = "listbackground_h.png";
	public static final String DEFAULT_H = "default_h.png";
	public static final String DEFAULT_V = "default_v.png";
	public static final String PIC_VERSION_DEFAULT = "android/pic/def.json";
	public static final int TYPE_LOADING = 1;
	public static final int TYPE_BACKGROUND = 2;
	public static final int TYPE_LISTBACKGROUND = 3;
	public static final int TYPE_LOGO = 4;
	
	/**
	 * These continue from TYPE_LOGO, so the eight codes 1 to 8 stay distinct across both groups.
	 */
	public static final int GET_HISTORY = 5;
	public static final int GET_SERVER = 6;
	public static final int INIT_PASSWD = 7;
	public static final int CHG_PASSWD = 8;
	// The node point states in the lock-set
	public static final int POINT_STATE_NORMAL = 0;      // 普通的状态，即没有手指触碰到的落点
    public static final int POINT_STATE_SELECTED = 1;    // 按下的状态
    public static final int POINT_STATE_WRONG = 2;		// 错误的状态
}
