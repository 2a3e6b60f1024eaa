package com.tencent.android.talk.rpc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to the remote side so it can ask this process to drop its binding.
 */
public interface ITaskCallback extends IInterface {

	public void unbind() throws RemoteException;
}
