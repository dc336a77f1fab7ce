// Stand-in for the vendor SDK class com.secure.comm.utils.SPRunnable, written from the app's calls:
// a Runnable that the SDK hands a result (mUserObject) before running it.
package com.secure.comm.utils;

public abstract class SPRunnable<T> implements Runnable {
	public T mUserObject;
}
