package com.tencent.android.talk.rpc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to the remote side so it can ask this process to drop its binding.
 */
public interface ITaskCallback extends IInterface {

	public void unbind() throws RemoteException;

	/** ITaskCallbackImpl's name for unbind. */
	default void unBind() throws RemoteException {
		unbind();
	}

	/**
	 * The receiving side under the name that ITaskCallbackImpl implements.
	 */
	public static abstract class Stub extends TaskCallbackStub {

		@Override
		public abstract void unBind() throws RemoteException;

		@Override
		public void unbind() throws RemoteException {
			unBind();
		}
	}
}
