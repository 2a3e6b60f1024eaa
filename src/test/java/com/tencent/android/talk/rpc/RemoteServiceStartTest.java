/*
 * Checks that calling start through a TaskProxy built on the binder of IMCloudRemoteProcessService
 * starts IMCloudService with the keepalive action. The service is built and created under
 * Robolectric, its onBind result is used directly as the binder, and the test inspects the next
 * service-start intent the application recorded.
 */
package com.tencent.android.talk.rpc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.android.talk.service.IMCloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceStartTest {

    @Test
    public void startThroughTheBinderStartsTheImService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.buildService(IMCloudRemoteProcessService.class).create().get().onBind(new Intent());
        new TaskProxy(binder).start();
        // If no service was started this is null, and the next line throws NullPointerException
        // instead of failing an assert.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IMCloudService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.tencent.android.talk.action.keepalive", started.getAction());
    }
}
