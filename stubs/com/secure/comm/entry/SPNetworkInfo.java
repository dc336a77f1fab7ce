// Stand-in for the vendor SDK class com.secure.comm.entry.SPNetworkInfo, written from the app's calls:
// carrier of a SIM from the MCC+MNC at the start of its IMSI.
package com.secure.comm.entry;

public class SPNetworkInfo {
	private static final int CARRIER_UNKNOWN = 0;
	private static final int CARRIER_CHINA_MOBILE = 2;
	private static final int CARRIER_CHINA_UNICOM = 4;
	private static final int CARRIER_CHINA_TELECOM = 8;

	public static int parseCarrier(String imsi) {
		if (imsi == null || imsi.length() < 5) {
			return CARRIER_UNKNOWN;
		}
		String plmn = imsi.substring(0, 5);
		if (plmn.equals("46000") || plmn.equals("46002") || plmn.equals("46004")
				|| plmn.equals("46007") || plmn.equals("46008")) {
			return CARRIER_CHINA_MOBILE;
		}
		if (plmn.equals("46001") || plmn.equals("46006") || plmn.equals("46009")) {
			return CARRIER_CHINA_UNICOM;
		}
		if (plmn.equals("46003") || plmn.equals("46005") || plmn.equals("46011")) {
			return CARRIER_CHINA_TELECOM;
		}
		return CARRIER_UNKNOWN;
	}
}
