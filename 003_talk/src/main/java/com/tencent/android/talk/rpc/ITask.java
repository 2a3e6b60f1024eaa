/*
 * Declares the four calls of the remote task interface; Stub forwards each one to an abstract
 * method under another name, so a service implements those names and TaskStub's transaction
 * handling reaches them.
 */
package com.tencent.android.talk.rpc;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITask extends IInterface {

	public void start() throws RemoteException;

	public void stop() throws RemoteException;

	public void registerCallback(String appSecretKey,
			ITaskCallback callback) throws RemoteException;

	public void unregisterCallback(String appSecretKey,
			ITaskCallback callback) throws RemoteException;

	/**
	 * The receiving side under the names that ITaskImpl implements: start, stop, registerCallback
	 * and unregisterCallback arrive as startService, stopService, handleMsg and Show.
	 */
	public static abstract class Stub extends TaskStub {

		public abstract void Show(String intent, ITaskCallback iTaskCallback) throws RemoteException;

		public abstract void handleMsg(String intent, ITaskCallback iTaskCallback) throws RemoteException;

		public abstract void stopService() throws RemoteException;

		public abstract void startService() throws RemoteException;

		@Override
		public void start() throws RemoteException {
			startService();
		}

		@Override
		public void stop() throws RemoteException {
			stopService();
		}

		@Override
		public void registerCallback(String intent, ITaskCallback callback) throws RemoteException {
			handleMsg(intent, callback);
		}

		@Override
		public void unregisterCallback(String intent, ITaskCallback callback) throws RemoteException {
			Show(intent, callback);
		}
	}
}
