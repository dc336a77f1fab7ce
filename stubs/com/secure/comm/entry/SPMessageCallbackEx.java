// Stand-in for the vendor SDK interface com.secure.comm.entry.SPMessageCallbackEx, written from the app's
// calls: one result text per probed URL.
package com.secure.comm.entry;

public interface SPMessageCallbackEx {
	void onMessageCallback(String url, String result);
}
