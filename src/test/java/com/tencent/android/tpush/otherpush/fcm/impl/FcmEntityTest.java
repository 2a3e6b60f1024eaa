package com.tencent.android.tpush.otherpush.fcm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmEntityTest {

    @Test
    public void theProjectIdIsKeptAndUnregisterClearsTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtherPushImpl.setAuthorizedEntity(app, "example-app");
        for (int i = 0; i < 100 && !OtherPushImpl.getOtherPushSharedPreferences(app).contains("XG_V2_FCM_AUTHORIZED"); i++) {
            Thread.sleep(20);
        }
        FcmRegisterTest.forget("authorizedEntity");
        assertEquals("example-app", OtherPushImpl.getAuthorizedEntity(app));

        OtherPushImpl.registerPush(app);
        assertTrue(OtherPushImpl.isRegister(app));
        OtherPushImpl.unregisterPush(app);
        for (int i = 0; i < 100 && OtherPushImpl.isRegister(app); i++) {
            Thread.sleep(20);
        }
        FcmRegisterTest.forget("isGcmRegister");
        assertFalse(OtherPushImpl.isRegister(app));
        assertEquals("", OtherPushImpl.getToken(app));
    }
}
