// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;

/** A service group; count is the number of services in it. */
public class SPServiceGroupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public int count;
}
