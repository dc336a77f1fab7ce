// Stand-in for the vendor SDK class com.secure.comm.net.SPHttpResponse, written from the app's calls:
// the open connection of a download with its total length and served file name.
package com.secure.comm.net;

import java.net.HttpURLConnection;

public class SPHttpResponse {
	public HttpURLConnection conn;
	public long contentLength = -1;
	public String filename;
}
