/*
 * Stand-in for the embedded SIP service's binder interface (com.csipsimple.api.ISipService): the
 * calls this app makes, served in-process by com.csipsimple.service.SipService.
 */
package com.csipsimple.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

	public void makeCall(String callee, int accountId) throws RemoteException;

	public SipCallSession[] getCalls() throws RemoteException;

	public void askThreadedRestart() throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {

		private static final String DESCRIPTOR = "com.csipsimple.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder binder) {
			// Only local binders work here: a remote binder gives null, where generated AIDL code
			// wraps it in a Proxy.
			return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
