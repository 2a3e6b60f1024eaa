/*
 * Each ITask method becomes one synchronous binder transaction built by call. The data Parcel gets
 * the interface token and, for the two callback methods, the key string and the callback's binder,
 * and then the transaction code is sent. An exception recorded by the receiving side is rethrown
 * from the reply.
 */
package com.tencent.android.talk.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of ITask in another process: writes the token, then the arguments, and sends the
 * transaction code that TaskStub decodes.
 */
class TaskProxy implements ITask {
	private static final String DESCRIPTOR = "com.tencent.android.talk.rpc.ITask";
	private final IBinder remote;

	TaskProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void start() throws RemoteException {
		call(TaskStub.TRANSACTION_start, false, null, null);
	}

	@Override
	public void stop() throws RemoteException {
		call(TaskStub.TRANSACTION_stop, false, null, null);
	}

	@Override
	public void registerCallback(String appSecretKey, ITaskCallback callback) throws RemoteException {
		call(TaskStub.TRANSACTION_registerCallback, true, appSecretKey, callback);
	}

	@Override
	public void unregisterCallback(String appSecretKey, ITaskCallback callback) throws RemoteException {
		call(TaskStub.TRANSACTION_unregisterCallback, true, appSecretKey, callback);
	}

	/**
	 * withArgs has to match what TaskStub reads for each code. It is true only for
	 * registerCallback and unregisterCallback, whose string and binder are written in that order.
	 */
	private void call(int code, boolean withArgs, String str, ITaskCallback callback) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if (withArgs) {
				data.writeString(str);
				// A null callback is sent as a null binder rather than failing on this side.
				data.writeStrongBinder(callback == null ? null : callback.asBinder());
			}
			remote.transact(code, data, reply, 0);
			// Turns an exception written by the other process into one thrown here.
			reply.readException();
		} finally {
			// Recycled in finally, so a RemoteException from transact still returns both parcels
			// to the pool.
			reply.recycle();
			data.recycle();
		}
	}
}
