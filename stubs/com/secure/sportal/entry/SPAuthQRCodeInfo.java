// Stand-in for the vendor SDK class of the same name, written from the app's calls.
package com.secure.sportal.entry;

/** QR-code login state: status 200 = authorized, 405 = waiting, other = expired. */
public class SPAuthQRCodeInfo {
	public String qrcode_data;
	public int status;
	public String uid;
	public String token;
}
