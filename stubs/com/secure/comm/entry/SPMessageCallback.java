// Stand-in for the vendor SDK interface com.secure.comm.entry.SPMessageCallback, written from the app's
// calls: result of an asynchronous SDK request, ret 0 = success with message as the answer.
package com.secure.comm.entry;

public interface SPMessageCallback {
	void onMessageCallback(int ret, String message);
}
