/*
 * Callback that lets the service end a client's binding: the client stores its ServiceConnection
 * through setConn, and unBind later releases it through PushServiceManager's context.
 */
package com.tencent.android.talk.rpc;

import android.content.ServiceConnection;
import android.os.RemoteException;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.PushServiceManager;

public class ITaskCallbackImpl extends ITaskCallback.Stub {
	private ServiceConnection conn ;
	public ServiceConnection getConn() {
		return conn;
	}

	public void setConn(ServiceConnection conn) {
		this.conn = conn;
	}

	@Override
	public void unBind() throws RemoteException {
		try{
			// When no context has been set, nothing is unbound and conn stays stored.
			if(PushServiceManager.getContext() != null){
				PushServiceManager.getContext().unbindService(conn);
				// Cleared only after unbindService returns, so a later unBind does not reuse the
				// same connection.
				conn = null;
			}		
		}catch(Throwable e){
			TLogger.e("XGService", "unBind", e );
		}
	}
}
