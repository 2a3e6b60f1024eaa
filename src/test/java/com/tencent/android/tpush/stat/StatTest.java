/*
 * Builds the JSON envelope of a custom event and of an MQTT event and checks its fields, with the
 * device token read from the tpush.config preferences as mid. It then sends the MQTT event through
 * StatServiceImpl to a local server and checks that its msgId arrives. A second test shows that
 * SystemSettingsStorage returns what it wrote only while the package requests WRITE_SETTINGS.
 */
package com.tencent.android.tpush.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.tencent.android.tpush.message.PushMessageManager;
import com.tencent.android.tpush.stat.event.CustomEvent;
import com.tencent.android.tpush.stat.event.MQTTEvent;
import com.tencent.android.tpush.stat.storage.SystemSettingsStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatServer;

@RunWith(RobolectricTestRunner.class)
public class StatTest {
    private static final String TOKEN = "0123456789012345678901234567890123456789";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eventsCarryTheEnvelopeAndReachTheStatServer() throws Exception {
        app.getSharedPreferences("tpush.config", Context.MODE_PRIVATE).edit().putString("token", TOKEN).commit();
        // Traced below: 3 becomes si, "buy" becomes ei, 2100 becomes ky as "Axg" + 2100 =
        // "Axg2100", and 1700000000 becomes ts; et is 2 for this kind of event.
        CustomEvent custom = new CustomEvent(app, 3, "buy", 2100L, 1700000000L);
        JSONObject c = new JSONObject(custom.toJson());
        assertEquals("Axg2100", c.getString("ky"));
        assertEquals(2, c.getInt("et"));
        assertEquals(TOKEN, c.getString("mid"));
        assertEquals("xgsdk", c.getString("ch"));
        assertEquals(3, c.getInt("si"));
        assertEquals(1700000000L, c.getLong("ts"));
        // cts is not the given ts but a later value.
        assertTrue(c.getLong("cts") > 1700000000L);
        assertEquals("buy", c.getString("ei"));
        assertTrue(c.has("kv") && !c.has("ar"));
        // toJson is called anew after arguments are set: with no arguments the event carries kv,
        // with arguments it carries ar and no kv.
        custom.getInfo().arguments = new JSONArray().put("a");
        JSONObject withArgs = new JSONObject(custom.toJson());
        assertTrue(withArgs.has("ar") && !withArgs.has("kv"));

        MQTTEvent mqtt = new MQTTEvent(app, 2100L, new PushMessageManager(9, 2100L, 7, "{}", "t", "r", 0));
        mqtt.pushAction = 128;
        JSONObject m = new JSONObject(mqtt.toJson());
        // The MQTT event is of type 3, carries dts equal to ts within 1 and no cts, and passes
        // pushAction through.
        assertEquals(3, m.getInt("et"));
        assertEquals(m.getLong("ts"), m.getLong("dts"), 1);
        assertFalse(m.has("cts"));
        assertEquals(128, m.getInt("pushAction"));

        StatServer server = new StatServer();
        server.start(0);
        // Set after start, so the URL carries the port actually used.
        System.setProperty("stat.server.url", "http://127.0.0.1:" + server.getPort() + "/stat");
        StatServiceImpl.reportXGEvent(app, mqtt);
        // Waits at most 200 × 50 ms = 10 s; if nothing has arrived, get(0) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 200 && server.events().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(9, server.events().get(0).getLong("msgId"));
        server.stop();
    }

    @Test
    public void settingsStorageNeedsItsPermission() {
        SystemSettingsStorage storage = new SystemSettingsStorage(app);
        storage.write("kept");
        assertEquals("kept", storage.read());

        // The mutable package info is the one the package manager answers with, so editing it
        // changes which permissions the app appears to request.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        requested.remove("android.permission.WRITE_SETTINGS");
        info.requestedPermissions = requested.toArray(new String[0]);
        storage.write("other");
        // Once the permission is no longer requested, read returns null and the value "other" is
        // never seen.
        assertNull(storage.read());
    }
}
