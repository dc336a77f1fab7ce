// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

/** Host name and IP range of a service address. */
public class SPServiceHostInfo {
	public String hostname;
	public String ip_start;
	public String ip_end;
}
