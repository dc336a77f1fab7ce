// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;

/** One host name to real IP mapping of the user data ("iphost_list"). */
public class IPHost implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ip;
	public String host;
}
