// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

import java.io.Serializable;

/** A service as handed to the SDK (session user data, tunnel routes). */
public class SPServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public int access_type;
	public String host;
	public String ip_start;
	public String ip_end;
	public String ports;
	public boolean rdp_optimize;
}
