// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/** The gateway's policy for the user (device management, gesture lock, workspace, internet blocking). */
public class SPUserPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean dmEnable;
	public boolean dmCameraEnable = true;
	/** 0 none, 1 password required, 2 complex password. */
	public int dmPasswordType;
	public int dmPasswordLen;
	/** Maximum time to screen lock, seconds. */
	public int dmLockScreen;
	public boolean gestureLogin;
	/** Seconds in the background after which the gesture must be drawn again. */
	public int gestureExpires;
	public boolean vspaceEnable;
	/** Days offline before the workspace is erased, 0 = never. */
	public int vspaceEraseOnTimeout;
	public boolean inetBlockingEnable;
	public String inetBlockingBlackList = "";

	/** Reads the policy keys of the user-data reply; 0/1 flags. */
	public void parseFromJSON(JSONObject json) {
		dmEnable = json.optInt("dm_enable", 0) != 0;
		dmCameraEnable = json.optInt("dm_camera_enable", 1) != 0;
		dmPasswordType = json.optInt("dm_password_type", 0);
		dmPasswordLen = json.optInt("dm_password_len", 0);
		dmLockScreen = json.optInt("dm_lock_screen", 0);
		gestureLogin = json.optInt("gesture_login", 0) != 0;
		gestureExpires = json.optInt("gesture_expires", 0);
		vspaceEnable = json.optInt("vspace_enable", 0) != 0;
		vspaceEraseOnTimeout = json.optInt("vspace_erase_on_timeout", 0);
		inetBlockingEnable = json.optInt("inet_blocking_enable", 0) != 0;
		inetBlockingBlackList = json.optString("inet_blocking_blacklist", "");
	}
}
