package com.welvobex.secmobi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The app store list; the list exists from the start, so holders of getAppstore() see later
 * additions.
 */
public class AppstoreList {
	private List<AppstoreItem> appstore = new ArrayList<AppstoreItem>();

	public List<AppstoreItem> getAppstore() {
		return appstore;
	}

	public void addItem2AppList(AppstoreItem item) {
		appstore.add(item);
	}
}
