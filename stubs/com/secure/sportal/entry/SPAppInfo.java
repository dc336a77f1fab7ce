// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.util.ArrayList;
import java.util.List;

/** One app of the gateway's app store list. */
public class SPAppInfo {
	public String pkgname;
	public String title;
	public String version;
	/** Package modification time, epoch seconds. */
	public long mtime;
	public String comment;
	public long filesize;
	public String iconfile;
	public String appfile;
	public int downloads;
	public String pubtime;
	public List<Launcher> launchers = new ArrayList<Launcher>();

	/** One launcher activity of the app. */
	public static class Launcher {
		public String label;
		public String clsname;
	}
}
