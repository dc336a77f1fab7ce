/*
 * Opens a certificate-authenticated gateway connection on a background thread and reports the
 * outcome to a Handler. run builds one Message whose what is the caller's flag. On success obj
 * carries the socket from CertificateAction.SSL_Cert_ServerEx. On failure obj stays unset, and the
 * data Bundle holds a string error code under "Exception" plus details such as host and port. When
 * a CertInfo is given, its id, file name and password are added to the Bundle whatever the
 * outcome. If the thread is interrupted by the time the reply is ready, no message is sent.
 */
package com.welvobex.sslvpn.development.action;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.model.CertInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class CertificateThread extends Thread{
	private Handler handler;

	/**
	 * Copied into Message.what so the receiving Handler can tell which request this reply belongs
	 * to.
	 */
	private int flag;

	private CertInfo info = null;
	private String host;
	private int port;
	AssetManager  mAssetManager;	
	/**
	 * Passed through as algctrl to pick the SSL version for the native certificate setup.
	 */
	private String   smxAlgCipher;	 

	public CertificateThread(Handler handler, int flag, CertInfo info, String host, int port,String smxAlgCipher) {
		this.handler = handler;
		this.flag = flag;
		this.info = info;
		this.host = host;
		this.port = port;
		this.smxAlgCipher=smxAlgCipher;
	}

	@Override
	public void run() {
		Bundle data = new Bundle();
		Message message = handler.obtainMessage();
		message.what = flag;
		CertificateAction certAction = new CertificateAction();
		// With no CertInfo, the connection is made without a certificate, and every failure is
		// reported as code 4.
		if(info==null){
			try {
				message.obj = certAction.SSL_Cert_ServerEx(null, null, host, port,smxAlgCipher);
			} catch (Exception e) {
				Log.e("sslvpnlog", "Exception = 4 " + e.toString());
				data.putSerializable("Exception", "4");// 服务器连接失败
				data.putSerializable("host", host);
				data.putSerializable("port", port);
				data.putSerializable("info",e.toString());
			}	
		}else{
			try {
				message.obj = certAction.SSL_Cert_ServerEx(
						info.getFilename(), info.getPassword(), host, port,smxAlgCipher);
			} catch (FileNotFoundException e) {
				Log.e("sslvpnlog", "Exception = 1 " + e.toString());
				data.putSerializable("Exception", "1");// 证书文件不存在
				data.putInt("DBcertId", info.getId());
			} catch (NoSuchAlgorithmException e) {
				Log.e("sslvpnlog", "Exception = 3 " + e.toString());
				data.putSerializable("Exception", "3");// 本地无法创建指定类型的安全套接字协议
			} catch (KeyStoreException e) {
				Log.e("sslvpnlog", "Exception = 4 " + e.toString());
				data.putSerializable("Exception", "4");// 服务器连接失败
				data.putSerializable("filepath", info.getFilename());
				data.putSerializable("host", host);
				data.putInt("port", port);
			} catch (KeyManagementException e) {
				Log.e("sslvpnlog", "Exception = 5 " + e.toString());
				data.putSerializable("Exception", "5");// 没有合适的算法进行验证过程中所需的密钥管理
			} catch (CertificateException e) {
				Log.e("sslvpnlog", "Exception = 6 " + e.toString());
				// Exact match on the message SSL_Cert_ServerEx throws when the native layer
				// rejects the file or password; other certificate errors keep code 6.
				if("ERROR_PASSW_OR_FILE".equals(e.getMessage())){
					data.putSerializable("Exception", "16");// 证书密码有误或者证书不合法
				}else{
					data.putSerializable("Exception", "6");
				}
			} catch (UnrecoverableKeyException e) {
				Log.e("sslvpnlog", "Exception = 7 " + e.toString());
				data.putSerializable("Exception", "7");// 指定的密码有问题或者从密钥库中检索密钥无法恢复密钥类型
			}catch (IOException e) {
				Log.e("sslvpnlog", "Exception = 4 " + e.toString());
				data.putSerializable("Exception", "4");// 服务器连接失败
				data.putSerializable("filepath", info.getFilename());
				data.putSerializable("host", host);
				data.putSerializable("port", port);
				data.putSerializable("info",e.toString());
			}
			// These keys are written after the try, so they are present on success too; DBcertId
			// and filepath overwrite the same values set in a catch above.
			data.putInt("DBcertId", info.getId());
			data.putSerializable("filepath", info.getFilename());
			data.putSerializable("passwd", info.getPassword());
		}
		
		message.setData(data);
		// Checked once, after the connection attempt has finished; an interrupted thread returns
		// without sending anything.
		if (Thread.currentThread().isInterrupted()) {
			Log.d("sslvpnlog", "user kill CertificateThread");
			return;
		}
		handler.sendMessage(message);
	}
}
