/*
 * Registers with the app's own google-services.json. This creates the default Firebase app with
 * the file's application id and sender id. The token is not empty, and asking again returns the
 * same token. It is stored encrypted in the other-push preferences under XG_V2_FCM_APP_TOKEN and
 * the package name, and comes back unchanged after OtherPushImpl's cached fields are cleared.
 * Registering again while the default Firebase app already exists also keeps the token. forget
 * clears one static field by reflection, and FcmEntityTest uses it too.
 */
package com.tencent.android.tpush.otherpush.fcm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.tencent.android.tpush.encrypt.Rijndael;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmRegisterTest {

    static void forget(String field) throws Exception {
        Field f = OtherPushImpl.class.getDeclaredField(field);
        f.setAccessible(true);
        // Empty for a String field, null for any other, so the field must not be of a primitive
        // type.
        f.set(null, f.getType() == String.class ? "" : null);
    }

    @Test
    public void registerFromTheAssetAndKeepTheToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before registration there is no token, and the result is "" rather than null.
        assertEquals("", OtherPushImpl.getToken(app));

        OtherPushImpl.registerPush(app);
        assertTrue(OtherPushImpl.isRegister(app));
        FirebaseApp firebase = FirebaseApp.getApps(app).get(0);
        assertEquals("1:123456789012:android:0a1b2c3d4e5f", firebase.getOptions().getApplicationId());
        assertEquals("123456789012", firebase.getOptions().getGcmSenderId());

        String token = OtherPushImpl.getToken(app);
        assertFalse(token.isEmpty());
        assertEquals(token, OtherPushImpl.getToken(app));
        String stored = OtherPushImpl.getOtherPushSharedPreferences(app)
                .getString("XG_V2_FCM_APP_TOKEN," + app.getPackageName(), null);
        // The stored value is not the token itself, only its Rijndael encryption.
        assertNotEquals(token, stored);
        assertEquals(token, Rijndael.decrypt(stored));
        forget("gcmToken");
        forget("isGcmRegister");
        assertEquals(token, OtherPushImpl.getToken(app));

        // the default Firebase app already exists, as when Firebase's own startup made it
        forget("app");
        OtherPushImpl.registerPush(app);
        assertEquals(token, OtherPushImpl.getToken(app));
    }
}
