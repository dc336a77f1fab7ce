// Stand-in for the 360 antivirus SDK's scan engine interface (AIDL shape, local binder only).
package com.qihoo.security.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeepScan extends IInterface {
	boolean registerCallback(IScanCallback callback) throws RemoteException;

	boolean unregisterCallback(IScanCallback callback) throws RemoteException;

	/** Loads the signature list; onReady follows on a background thread. 0 = ok. */
	int init() throws RemoteException;

	/** Clears a stop so the engine can scan again. 0 = ok. */
	int reset() throws RemoteException;

	abstract class Stub extends Binder implements IDeepScan {
		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The service runs in the app's own process, so its binder is the engine itself. */
		public static IDeepScan asInterface(IBinder binder) {
			return binder instanceof IDeepScan ? (IDeepScan) binder : null;
		}
	}
}
