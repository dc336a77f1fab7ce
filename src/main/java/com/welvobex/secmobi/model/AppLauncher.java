/*
 * Holds the launchable activity entries the app store gateway lists for one package, and opens a
 * package through SPIntentUtil using the class name of the first entry found for it in
 * PublicData.appLauncherList.
 */
package com.welvobex.secmobi.model;

import android.content.Context;
import android.util.Log;

import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.comm.utils.SPIntentUtil;

import java.util.ArrayList;
import java.util.List;

public class AppLauncher {
	public String pkgname;
	public List<Launcher> launchers;
	
	public AppLauncher() {
		launchers = new ArrayList<Launcher>();
	}
	
	public static class Launcher {
		public String label;
		public String clsname;
	}
	
	/**
	 * Returns true when at least one launcher entry exists.
	 */
	public boolean isHidden(){
		if(launchers != null && launchers.size() > 0){
			return true;
		}
		return false;
	}
	
	public void addLauncher(String label, String clsname){
		Launcher launcher = new Launcher();
		launcher.label = label;
		launcher.clsname = clsname;
		launchers.add(launcher);
	}
	
	public static void openApp(Context context, String pkgname) {
		// Stays empty when the package is not in the list or has no entries, and is then passed to
		// loadApp as is.
		String clsname = "";
		for (int i = 0; i < PublicData.appLauncherList.size(); i++) {
			AppLauncher appLauncher = PublicData.appLauncherList.get(i);
			if (appLauncher.pkgname.equals(pkgname)) {
				if (appLauncher.launchers.size() > 0)
					clsname = appLauncher.launchers.get(0).clsname;
				Log.d("AppLauncher", "clsname is " + clsname);
				break;
			}
		}
		SPIntentUtil.loadApp(context, pkgname, clsname, null);
	}

}
