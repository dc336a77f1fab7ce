// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;

/** One HA line of the user data ("ha_line"). */
public class SPLoadItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String host;
	public int port;
	public int load;
}
