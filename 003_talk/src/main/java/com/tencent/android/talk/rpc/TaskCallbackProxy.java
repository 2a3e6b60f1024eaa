/*
 * Sends unbind as one binder transaction whose data Parcel carries only the interface token, using
 * TaskCallbackStub's transaction code.
 */
package com.tencent.android.talk.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of ITaskCallback in another process.
 */
class TaskCallbackProxy implements ITaskCallback {
	private static final String DESCRIPTOR = "com.tencent.android.talk.rpc.ITaskCallback";
	private final IBinder remote;

	TaskCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void unbind() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			// Flag 0 makes the call synchronous, so transact waits for the reply.
			remote.transact(TaskCallbackStub.TRANSACTION_unbind, data, reply, 0);
			// Rethrows an exception that the other side wrote into the reply.
			reply.readException();
		} finally {
			// Both parcels go back to the pool even when transact throws.
			reply.recycle();
			data.recycle();
		}
	}
}
