/*
 * Opens client connections to the gateway that authenticate with a user certificate file.
 * SSL_Cert_ServerEx delegates to the gateway and native libraries. Without a file or password it
 * asks GatewayLink for a socket directly. Otherwise it first loads the certificate into the native
 * layer and connects only if that succeeds. SSL_Cert_Server builds the TLS stack itself with JSSE:
 * it loads the file as a key store, connects a plain socket, sends a marker byte and wraps the
 * socket in an SSLSocket. Both return a connected socket, the kind the request classes in this
 * package take as input.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Base64;
import android.util.Log;

import com.secure.comm.utils.SPFileUtil;
import com.secure.sportal.gateway.GatewayLink;
import com.secure.sportal.jni.SPLibBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CertificateAction {
	private static final String TAG = "CertificateActionTest";
	/**
	 * Key store type used when the file name ends in .pfx or .p12; any other name uses the
	 * platform default type.
	 */
	private static final String KEY_STORE_TYPE_P12 = "PKCS12";
	private static final String CLIENT_KEY_MANAGER = "X509";
	private static final String CLIENT_AGREEMENT = "SSL";

	public Socket SSL_Cert_ServerEx(String filepath, String passwd, String host,
			int port,String algctrl) throws IOException,
			NoSuchAlgorithmException, KeyStoreException,
			KeyManagementException, CertificateException,
			UnrecoverableKeyException {
		// If either argument is null, certificate loading is skipped and the connection uses the
		// longer createSocket overload with its extra arguments.
		if(filepath==null || passwd==null){
			return GatewayLink.createSocket(host, port, "", true, 2, null);  
		}
		// The whole file is read and Base64-encoded without line breaks before it is passed to the
		// native layer.
		String cert = Base64.encodeToString(SPFileUtil.readFile(filepath), Base64.NO_WRAP);
        // A return of 0 from setSSLCertificate counts as success; algctrl is first mapped to a
        // version value by GatewayLink.
        if(SPLibBridge.setSSLCertificate(cert,passwd,GatewayLink.getSSLSMXVersion(algctrl))==0){
        	return GatewayLink.createSocket(host, port, "", true);  
        }
        // CertificateThread matches this exact message text to report error code 16, so the string
        // must stay as it is.
        throw  new CertificateException("ERROR_PASSW_OR_FILE");
	}
	public Socket SSL_Cert_Server(String filepath, String passwd, String host,
			int port) throws IOException, NoSuchAlgorithmException,
			KeyStoreException, KeyManagementException, CertificateException,
			UnrecoverableKeyException {

		Socket socket = null;
		try {

				SSLContext sslContext = SSLContext.getInstance(CLIENT_AGREEMENT);
				KeyManagerFactory keyManagerFactory = KeyManagerFactory
						.getInstance(CLIENT_KEY_MANAGER);
				String defaultType = KeyStore.getDefaultType();
				Log.i(TAG, "cert file name is " + filepath);
				KeyStore clientKeyStore = null;
				// The store type is chosen by file extension alone, and endsWith is
				// case-sensitive, so a name ending in .P12 gets the default type.
				if (filepath.endsWith(".pfx") || filepath.endsWith(".p12")) {
					Log.i(TAG, "cert file format is PKCS12.");
					clientKeyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
				} else {
					Log.i(TAG, "cert file format is " + defaultType);
					clientKeyStore = KeyStore.getInstance(defaultType);
				}

				File fa = new File(filepath);
				FileInputStream is = new FileInputStream(fa);
				// The same password opens the key store and, below, unlocks its private keys for
				// the key manager.
				clientKeyStore.load(is, passwd.toCharArray());
				is.close();

				keyManagerFactory
						.init(clientKeyStore, passwd.toCharArray());
				// the gateway's certificate is checked against the platform's trust store
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				sslContext.init(keyManagerFactory.getKeyManagers(),
						trustManagerFactory.getTrustManagers(), new SecureRandom());
				SSLSocketFactory factory = (SSLSocketFactory) sslContext
						.getSocketFactory();
				
				socket = new Socket(host, port);
				
				if (socket.isConnected()) {
					// the gateway expects a single 0xfe byte before the TLS handshake
					OutputStream os = socket.getOutputStream();
					os.write(0xfe);
					os.flush();
					// autoClose is true, so closing the returned SSLSocket also closes the plain
					// socket it wraps.
					socket = (SSLSocket) factory.createSocket(socket, host,
							port, true);
					Log.d(TAG, "send 0xfe ok");
				} else {
					socket = null;
				}
				
				((SSLSocket) socket).startHandshake();
				
		} catch (FileNotFoundException e) {
			// Each catch prints the stack trace and rethrows the same exception, so callers still
			// see the original type.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw e;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw e;
		} catch (CertificateException e) {
			e.printStackTrace();
			throw e;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw e;
		}

		return socket;
	}
	

}
