/*
 * Checks that a stored mid survives a cleared in-memory cache and is sent in the register message.
 * Before anything is stored, getLocalMid returns "0". After updateLocalMid, the private static
 * midString is nulled by reflection, so the value must come back from storage. The test then binds
 * the socket name the service uses, calls start, and reads the mid out of the JSON in the
 * broadcast register message.
 */
package com.tencent.android.talk.mid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LocalServerSocket;

import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.common.Util;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalMidTest {
    private static final String MID = "0123456789abcdef0123456789abcdef01234567";

    @Test
    public void theStoredIdSurvivesAndIsRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("0", LocalMid.getLocalMid(app));

        LocalMid.updateLocalMid(app, MID);
        // Clearing this static cache forces getLocalMid to reload from storage instead of
        // returning what updateLocalMid cached. This depends on the field being named midString.
        Field cache = LocalMid.class.getDeclaredField("midString");
        cache.setAccessible(true);
        cache.set(null, null);
        assertEquals(MID, LocalMid.getLocalMid(app));

        // a running IM service holds the lock, so the register goes out at once
        LocalServerSocket service = new LocalServerSocket(Util.getTeaString(app, "com.tencent.imcloud.socket"));
        IMCloudManager.start(app);
        MqttExpand register = null;
        // Keeps the last matching broadcast. If none was sent, register stays null and the assert
        // below throws NullPointerException instead of failing cleanly.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.tencent.android.talk.action.INTERNAL_MQTT_ACTION_MESSAGE".equals(i.getAction())) {
                register = (MqttExpand) i.getSerializableExtra("msg");
            }
        }
        assertEquals(MID, new JSONObject(register.json).getString("mid"));
        // Closes the socket so that its name is no longer bound.
        service.close();
    }
}
