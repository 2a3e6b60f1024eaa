/*
 * Binder implementation called across processes. handleMsg rebuilds an Intent from its URI string
 * and passes it to IMMessageHandler, then asks the caller's callback to unbind. Show only unbinds,
 * and startService starts the push service with the shared context.
 */
package com.tencent.android.talk.rpc;

import android.content.Intent;
import android.os.RemoteException;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.message.IMMessageHandler;
import com.tencent.android.talk.service.PushServiceManager;

public class ITaskImpl extends ITask.Stub {
	@Override
	public void Show(java.lang.String intent,ITaskCallback iTaskCallback) throws RemoteException {
		try {	
			// Show does no other work, so its only effect is releasing the caller's connection.
			iTaskCallback.unBind();
		} catch (Throwable e) {
			TLogger.e("XGService", "Show" , e);
		}
	}
	
	@Override
	public void handleMsg(java.lang.String intent,ITaskCallback iTaskCallback) throws RemoteException {
		try {
			// The message arrives as an intent URI string, because an Intent object is not passed
			// here directly.
			Intent in = Intent.parseUri(intent,1);
			IMMessageHandler.getInstance(PushServiceManager.getContext()).handlerPushMessage(in);
			// unBind runs on the success path and again in the catch block, so the caller's
			// connection is released even if parsing or handling fails.
			iTaskCallback.unBind();
		} catch (Throwable e) {
			TLogger.e("XGService", "Show" , e);
			// An exception thrown by this unBind is not caught and reaches the caller.
			iTaskCallback.unBind();
		} 
	}
	
	@Override
	public void stopService() throws RemoteException {
	}
	
	@Override
	public void startService() throws RemoteException {
	  	try {
	      // Failures here are only logged, so the caller cannot tell whether the push service
	      // started.
	      PushServiceManager.startService(PushServiceManager.getContext());
		} catch (Throwable e) {
			TLogger.e("XGService", "startService" , e);
		}
	}

}
