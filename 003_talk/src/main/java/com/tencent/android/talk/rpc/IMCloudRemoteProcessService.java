package com.tencent.android.talk.rpc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.android.talk.service.ServiceHelper;

public class IMCloudRemoteProcessService extends Service {

    private TaskStub binder = new TaskBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // ServiceHelper is initialised on every bind, before the binder is handed back.
        ServiceHelper.init(getApplicationContext());

        return binder;
    }
}
