/*
 * Maps a server icon number to a drawable resource id, choosing between the plain app icon set and
 * its user variant.
 */
package com.welvobex.sslvpn.development.tool;

import com.esg360.vpnclient.R;

public class FindDrawablePic {

	public FindDrawablePic() {}
	
	/**
	 * flag 0 picks the plain set and 1 the user set; any other flag returns 0, which is not a
	 * drawable id. Example: drawablePic(1, 5) gives app_5_user, and drawablePic(2, 5) gives 0.
	 */
	public int drawablePic(int flag, int iconValue) {
		
		int piciconOn = 0;
		
		if (flag == 0) {
			piciconOn = findIcon(iconValue);
		} else if(flag == 1) {
			piciconOn = findUserIcon(iconValue);
		}
		
		return piciconOn;
	}
	
	int findIcon(int iconValue) {
		
		//设置一个默认值，防止服务器传回的图标数值不对应
		int picon = R.drawable.app_default;
		// Values 1 to 13 map to app_1 through app_13; any other value, such as 0 or 14, keeps
		// app_default.
		switch (iconValue) {
			case 1:
				picon = R.drawable.app_1;
				break;
			case 2:
				picon = R.drawable.app_2;
				break;
			case 3:
				picon = R.drawable.app_3;
				break;
			case 4:
				picon = R.drawable.app_4;
				break;
			case 5:
				picon = R.drawable.app_5;
				break;
			case 6:
				picon = R.drawable.app_6;
				break;
			case 7:
				picon = R.drawable.app_7;
				break;
			case 8:
				picon = R.drawable.app_8;
				break;
			case 9:
				picon = R.drawable.app_9;
				break;
			case 10:
				picon = R.drawable.app_10;
				break;
			case 11:
				picon = R.drawable.app_11;
				break;				
			case 12:
				picon = R.drawable.app_12;
				break;
			case 13:
				picon = R.drawable.app_13;
				break;
			default:
				break;
		}
		
		return picon;
	}
	
	
	int findUserIcon(int iconValue) {
		
		int piconOn = R.drawable.app_default_user;
		
		// Same numbering as findIcon: 1 to 13 select the matching _user drawable, and anything
		// else stays app_default_user.
		switch (iconValue) {
			case 1:
				piconOn = R.drawable.app_1_user;
				break;
			case 2:
				piconOn = R.drawable.app_2_user;
				break;
			case 3:
				piconOn = R.drawable.app_3_user;
				break;
			case 4:
				piconOn = R.drawable.app_4_user;
				break;				
			case 5:
				piconOn = R.drawable.app_5_user;
				break;
			case 6:
				piconOn = R.drawable.app_6_user;
				break;
			case 7:
				piconOn = R.drawable.app_7_user;
				break;
			case 8:
				piconOn = R.drawable.app_8_user;
				break;
			case 9:
				piconOn = R.drawable.app_9_user;
				break;
			case 10:
				piconOn = R.drawable.app_10_user;
				break;
			case 11:
				piconOn = R.drawable.app_11_user;
				break;
			case 12:
				piconOn = R.drawable.app_12_user;
				break;
			case 13:
				piconOn = R.drawable.app_13_user;
				break;
			default:
				break;
		}
		return piconOn;
	}
}
