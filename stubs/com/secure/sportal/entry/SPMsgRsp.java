// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

/** A gateway reply: errcode 0 = success, else the error code and text; data() is the payload. */
public class SPMsgRsp<T> {
	public int errcode;
	public String errmsg = "";
	private T mData;

	public SPMsgRsp() {
	}

	public SPMsgRsp(int errcode, String errmsg, T data) {
		this.errcode = errcode;
		this.errmsg = errmsg;
		this.mData = data;
	}

	public T data() {
		return mData;
	}
}
