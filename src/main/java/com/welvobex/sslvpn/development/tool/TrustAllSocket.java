/*
 * Builds a fresh TLS SSLContext on every call whose only trust manager runs no chain checks and
 * names no accepted issuers, and hands back that context's socket factory.
 */
package com.welvobex.sslvpn.development.tool;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory that accepts any server certificate (the gateway's is self-signed).
 */
public class TrustAllSocket {

	public static SSLSocketFactory getSSLSocketFactory() {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAll, new java.security.SecureRandom());
			return sc.getSocketFactory();
		} catch (Exception e) {
			// Any failure to get or initialise the context is rethrown unchecked, so callers never
			// get null.
			throw new IllegalStateException(e);
		}
	}
}
