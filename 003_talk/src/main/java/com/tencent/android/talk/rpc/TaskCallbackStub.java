/*
 * Binder base for ITaskCallback: incoming transaction 1 becomes unbind on this object, and
 * asInterface wraps a binder for callers.
 */
package com.tencent.android.talk.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TaskCallbackStub extends Binder implements ITaskCallback {

	private static final String DESCRIPTOR = "com.tencent.android.talk.rpc.ITaskCallback";

	static final int TRANSACTION_unbind = 1;

	public TaskCallbackStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	public static ITaskCallback asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		// An object in this process under the same descriptor is returned directly without
		// parceling; otherwise calls go through a TaskCallbackProxy over the binder.
		IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
		if (iInterface != null && iInterface instanceof ITaskCallback) {
			return (ITaskCallback) iInterface;
		}
		return new TaskCallbackProxy(binder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_unbind: {
			// enforceInterface checks the caller wrote this descriptor first; any other code goes
			// to Binder's default onTransact.
			data.enforceInterface(DESCRIPTOR);
			this.unbind();
			reply.writeNoException();
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}
}
