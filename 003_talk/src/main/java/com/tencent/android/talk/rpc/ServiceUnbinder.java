/*
 * Handles the remote unbind call by unbinding the connection given through setConnection, using
 * ServiceHelper's context.
 */
package com.tencent.android.talk.rpc;

import android.content.ServiceConnection;
import android.os.RemoteException;

import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.ServiceHelper;

public class ServiceUnbinder extends TaskCallbackStub {

	private ServiceConnection connection;

	public void setConnection(ServiceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void unbind() throws RemoteException {
		// 远程binder
		try {
			// With no context the call does nothing and keeps the connection; any error is logged,
			// not passed back to the caller.
			if (ServiceHelper.getContext() != null) {
				ServiceHelper.getContext().unbindService(connection);// unbind
																		// session
				connection = null;
			}
		} catch (Throwable e) {
			Logger.error("XGService", "unBind", e);
		}
	}
}
