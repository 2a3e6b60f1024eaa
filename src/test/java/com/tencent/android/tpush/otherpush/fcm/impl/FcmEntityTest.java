/*
 * Shows that the FCM settings survive the loss of their in-memory copies. setAuthorizedEntity
 * stores the project id in the other-push preferences on another thread. After the cached field is
 * cleared, getAuthorizedEntity still returns it. unregisterPush writes 0 under the isRegister key,
 * and after its cached flag is cleared isRegister is false and the token is empty. waitFor polls
 * every 20 ms and fails the test, naming the value, after about 10 s.
 */
package com.tencent.android.tpush.otherpush.fcm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmEntityTest {

    /** Polls for a stored value written on another thread, for about 10 s. */
    private static void waitFor(String what, Callable<Boolean> stored) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!stored.call()) {
            if (System.currentTimeMillis() > end) {
                fail("never stored: " + what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void theProjectIdIsKeptAndUnregisterClearsTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = OtherPushImpl.getOtherPushSharedPreferences(app);
        OtherPushImpl.setAuthorizedEntity(app, "example-app");
        // Written on another thread, so the test waits for the key before reading.
        waitFor("XG_V2_FCM_AUTHORIZED", () -> prefs.contains("XG_V2_FCM_AUTHORIZED"));
        // Clearing the cached field makes the next read go to the preferences.
        FcmRegisterTest.forget("authorizedEntity");
        assertEquals("example-app", OtherPushImpl.getAuthorizedEntity(app));

        OtherPushImpl.registerPush(app);
        assertTrue(OtherPushImpl.isRegister(app));
        // The key is the setting's name and the package name, joined by a comma.
        String isRegister = "XG_V2_FCM_ISREGISTER," + app.getPackageName();
        OtherPushImpl.unregisterPush(app);
        // -1 as the default, so a key that is absent never passes for 0.
        waitFor(isRegister + " == 0", () -> prefs.getInt(isRegister, -1) == 0);
        FcmRegisterTest.forget("isGcmRegister");
        assertFalse(OtherPushImpl.isRegister(app));
        assertEquals("", OtherPushImpl.getToken(app));
    }
}
