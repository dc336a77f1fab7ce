// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

/** The user's comment on a store app; msg is "" while the user has not commented. */
public class SPAppCommentInfo {
	public int appid;
	public String msg = "";
	public int stars;
}
