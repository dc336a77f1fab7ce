/*
 * Answers questions about the device's network: its local IPv4 address, whether a connection is up
 * and of what type, device identifiers, whether a string is a dotted IPv4 address, which network
 * kinds a bitmask allows, which carrier a subscriber ID belongs to, and whether a host port
 * accepts a TCP connection. The string constants are the labels that getAllowNetworkType and
 * checkPhoneDataNetwork return. No method keeps state between calls.
 */
package com.welvobex.sslvpn.development.tool;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.secure.comm.entry.SPNetworkInfo;
import com.secure.comm.utils.SPNetUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetWorkInfo {
	public static final String WIFI = "wifiNetwork";
	public static final String CUN = "ChinaUnicomNetwork";
	public static final String CTN = "ChinaTelecomNetwork";
	public static final String CMN = "ChinaMobileNetwork";
	public static final String UMN = "unknowMobileNetwork";
	public static final String NON = "noNetwork";
	
    public String localIP() throws SocketException,Exception {
    	String ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// ip is overwritten on each match, so the result is the last non-loopback IPv4
					// address in enumeration order; with none, or after an error, it is null.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						ip = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("NetWork_localIP", ex.getMessage());
		} catch (Exception ex) {
			Log.e("NetWork_localIP", ex.getMessage());
		}
		return ip;
     }
    
    public static boolean isNetworkAvailable(Activity activity) throws Exception{
    	Context context = activity.getApplicationContext();
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(connectivityManager == null){
    		return false;
    	}else{
    		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    		// Only CONNECTED counts; a network that is still connecting gives false.
    		if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED){
    			return true;
    		}
    	}
    	return false;
    }
    
    public String networkState(Activity activity) throws Exception{
    	Context context = activity.getApplicationContext();
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
           NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
           // Returns the type name even when that network is not yet connected; null only when
           // there is no active network.
           if (activeNetworkInfo != null) {
        	   //网络连接正常
        	   return activeNetworkInfo.getTypeName();
           }
        }
    	return null;
    }
   
    public static String getMacAddress(Context context) {
    	return SPNetUtil.getWifiMac(context);
    }
    
    public static String getIMEI(Context context)
	{
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null ID returns the string of zeros, but an exception leaves imei as the empty
			// string and returns that.
			imei = telephonyManager.getDeviceId();
		} catch (Exception exception) {
		}
		return imei != null ? imei : "000000000000000";
	}
    
    //验证IP地址的合法性
    public boolean isValidIP(String ip)
	{
		// Each octet must be 0–255: one or two digits always pass, so 01 is accepted, while three
		// digits must be 100–255, so 001 and 256 are rejected.
		String reg = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
				+ "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
				+ "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
				+ "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();
	}
    /**
     * 解析是哪种网络类型，
     * @param i 解析int类型的字段获取
     * @return 网络类型（字符串）
     */
    public String[] getAllowNetworkType(int i) {
		String[] strs = new String[4];
		// Bit 0 maps to WIFI, bit 1 to CUN, bit 2 to CTN and bit 3 to CMN; i = 5 gives {WIFI, "",
		// CTN, ""}. Cleared bits leave an empty string so each kind keeps its index, and bits
		// above 3 are ignored.
		if (((i >> 0) & 1) == 1)
			strs[0] = WIFI;
		else
			strs[0] = "";
		if (((i >> 1) & 1) == 1)
			strs[1] = CUN;
		else
			strs[1] = "";
		if (((i >> 2) & 1) == 1)
			strs[2] = CTN;
		else
			strs[2] = "";
		if (((i >> 3) & 1) == 1)
			strs[3] = CMN;
		else
			strs[3] = "";
		return strs;
	}
    
    //查看运营商类型
    public String checkPhoneDataNetwork(TelephonyManager manager){
		String imsiString = manager.getSubscriberId();
		Log.d("imsiString", "imsi = " + imsiString);
		// Carrier codes 2, 4 and 8 map to CMN, CUN and CTN; every other code falls through to UMN.
		int carrier = SPNetworkInfo.parseCarrier(imsiString);
		switch (carrier) {
		case 2:
			return CMN;
		case 4:
			return CUN;
		case 8:
			return CTN;
		}		
		return UMN;
	}
     
    public static int testIPaddr(String ip, int port) {
		Socket socket = null;
		boolean result = false;
		try {
			socket = new Socket();
			Log.d("sslvpnlog", "connect " + ip);
			// Blocks for up to 10 seconds plus any name lookup for ip, so this must run off the UI
			// thread.
			socket.connect(new InetSocketAddress(ip, port), 10 * 1000);
			result = socket.isConnected();
		} catch (IOException e) {
			Log.e("sslvpnlog", "connect " + ip + " ERROR! " + e.toString());
			result = false;
		} finally {
			try {
				// Runs on every path, so the socket is closed whether or not the connect
				// succeeded.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 0 means the connect finished in time; -1 covers every failure.
		if (result) {
			Log.d("sslvpnlog", "connect " + ip + " ok!");
			return 0;
		}
		Log.e("sslvpnlog", "connect " + ip + " failed!");
		return -1;
	}
}
