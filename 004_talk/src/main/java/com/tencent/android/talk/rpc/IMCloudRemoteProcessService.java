/*
 * Bound service that hands callers an ITaskImpl binder, so another process can pass it push
 * messages and start requests. It sets the shared PushServiceManager context before returning that
 * binder.
 */
package com.tencent.android.talk.rpc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.android.talk.service.PushServiceManager;
import com.tencent.android.talk.service.ServiceHelper;

public class IMCloudRemoteProcessService extends Service {
	private ITask.Stub iTaskImpl = new ITaskImpl();
    @Override
    public IBinder onBind(Intent intent) {
        // ITaskImpl reads PushServiceManager.getContext() on every call, so the context must be
        // set before any client can use the binder.
        PushServiceManager.setContext(getApplicationContext());
		return iTaskImpl; 
    }

    private TaskStub binder = new ITaskImpl();
}
