// Stand-in for the 360 antivirus SDK's scan callback interface (AIDL shape, local binder only).
package com.qihoo.security.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IScanCallback extends IInterface {
	void onError(int engine, String file, String error) throws RemoteException;

	void onReady() throws RemoteException;

	void onFinished(List<ScanResult> results, boolean more) throws RemoteException;

	void onProgress(ScanProgress progress) throws RemoteException;

	void onStop() throws RemoteException;

	abstract class Stub extends Binder implements IScanCallback {
		/**
		 * Unlike an AIDL-generated Stub, this constructor calls no attachInterface and the class
		 * has no onTransact, so callbacks never cross processes.
		 */
		public Stub() {
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
