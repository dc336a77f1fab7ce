package com.welvobex.sslvpn.development.tool;

import com.welvobex.sslvpn.development.model.AuthServer;

/**
 * Kind of credential saved in loginInfo.certs_type: 1 user and password, 3 certificate file,
 * 4 certificate with user and password.
 */
public class CredentialType {
	public static final int PASSWORD = 1;
	public static final int CERT = 3;
	public static final int CERT_PASSWORD = 4;

	private static final int AUTH_PROTOCOL_CERT = 0x05;
	private static final int AUTH_PROTOCOL_CERTPWD = 0x0D;

	public static int chooseType(AuthServer server) {
		switch (server.getSubType()) {
		case AUTH_PROTOCOL_CERT:
			return CERT;
		case AUTH_PROTOCOL_CERTPWD:
			return CERT_PASSWORD;
		default:
			return PASSWORD;
		}
	}
}
