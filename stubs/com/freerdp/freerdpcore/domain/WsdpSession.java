/*
 * Stand-in for the remote-desktop module's session object com.freerdp.freerdpcore.domain.WsdpSession:
 * one running session of a remote-desktop service, with a process-unique instance id
 * (SessionInst of the disconnect broadcast). The stand-in renderer moves no screen data, so it
 * reports no compression and zero byte counts.
 */
package com.freerdp.freerdpcore.domain;

public class WsdpSession {

	private static int nextInst = 1;

	private final int sessionInst;
	private final String host;
	private final String user;

	public WsdpSession(String host, String user) {
		synchronized (WsdpSession.class) {
			sessionInst = nextInst++;
		}
		this.host = host;
		this.user = user;
	}

	public int getSessionInst() {
		return sessionInst;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public boolean isCompressed() {
		return false;
	}

	public int getComp() {
		return 0;
	}

	public int getRaw() {
		return 0;
	}
}
