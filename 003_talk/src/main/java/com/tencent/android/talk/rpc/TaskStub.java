/*
 * Binder base for ITask: onTransact decodes codes 1 to 4 into start, stop, registerCallback and
 * unregisterCallback on this object, and asInterface gives a same-process object directly or a
 * TaskProxy over a remote binder.
 */
package com.tencent.android.talk.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TaskStub extends Binder implements ITask {

	private static final String DESCRIPTOR = "com.tencent.android.talk.rpc.ITask";

	/**
	 * These codes must match the ones the calling proxy writes; changing one side only would send
	 * calls to the wrong method.
	 */
	static final int TRANSACTION_start = 1;
	static final int TRANSACTION_stop = 2;
	static final int TRANSACTION_registerCallback = 3;
	static final int TRANSACTION_unregisterCallback = 4;

	public TaskStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	public static ITask asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
		if (iInterface != null && iInterface instanceof ITask) {
			return (ITask) iInterface;
		}
		return new TaskProxy(binder);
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
		case TRANSACTION_start: {
			data.enforceInterface(DESCRIPTOR);
			this.start();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_stop: {
			data.enforceInterface(DESCRIPTOR);
			this.stop();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_registerCallback: {
			data.enforceInterface(DESCRIPTOR);
			// Arguments are read in the order written, a string then a binder, which
			// TaskCallbackStub.asInterface turns into a callback, null if none was sent.
			this.registerCallback(data.readString(), TaskCallbackStub
					.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_unregisterCallback: {
			data.enforceInterface(DESCRIPTOR);
			this.unregisterCallback(data.readString(), TaskCallbackStub
					.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		}
		}
		// Any other code goes to Binder's default onTransact.
		return super.onTransact(code, data, reply, flags);
	}
}
