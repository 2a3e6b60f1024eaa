package com.tencent.android.talk.rpc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The declaration order here corresponds to transaction codes 1 to 4 in TaskStub.
 */
public interface ITask extends IInterface {

	public void start() throws RemoteException;

	public void stop() throws RemoteException;

	public void registerCallback(String appSecretKey,
			ITaskCallback callback) throws RemoteException;

	public void unregisterCallback(String appSecretKey,
			ITaskCallback callback) throws RemoteException;
}
