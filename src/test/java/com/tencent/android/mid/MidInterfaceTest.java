/*
 * Checks that updating the device record writes the same encoded text to the shared preferences,
 * Settings.System and internal-storage stores. It also checks that loading picks the record with
 * the higher version across the stores. The device id and MAC are faked through the telephony and
 * wifi shadows, so the record has values to carry.
 */
package com.tencent.android.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.tencent.android.mid.common.Util;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidInterfaceTest {
    private static final String KEY = "__MTA_DEVICE_INFO__";

    /**
     * Clears MidInterface's static deviceInfo cache by reflection. Without it, loadDeviceInfo
     * would return the cached mid-one record instead of reading the stores.
     */
    static void forget() throws Exception {
        Field cache = MidInterface.class.getDeclaredField("deviceInfo");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void updateWritesAllStoresAndTheNewestRecordWins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and the phone-state permission let every store be written and the device
        // id be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");

        MidInterface.updateDeviceInfo(app, "mid-one");
        LocalStorage stores = LocalStorage.getInstance(app);
        String stored = stores.loadFromSharedPreference(KEY, null);
        assertEquals(stored, stores.loadFromSettingsSystem(KEY, null));
        assertEquals(stored, stores.loadFromInternalStorage(KEY, null));
        DeviceInfo one = DeviceInfo.parse(Util.decode(stored));
        assertEquals("mid-one", one.getMid());
        // A first write starts at version 1.
        assertEquals(1, one.getVersion());

        DeviceInfo newer = DeviceInfo.parse(Util.decode(stored));
        newer.setMid("mid-two");
        newer.setVersion(5);
        // Only Settings.System gets the version-5 record, with the newlines from Util.encode
        // removed. The other stores still hold version 1, so mid-two winning shows that the higher
        // version is chosen.
        stores.saveToSettingsSystem(KEY, Util.encode(newer.encode().toString()).replace("\n", ""));
        forget();
        DeviceInfo loaded = MidInterface.loadDeviceInfo(app);
        assertEquals("mid-two", loaded.getMid());
        // The device id and MAC come from the edited copy of the stored record, so they survive
        // the reload.
        assertEquals("358240051111110", loaded.getImei());
        assertEquals("0a:1b:2c:3d:4e:5f", loaded.getMac());
        assertEquals("mid-two", MidInterface.getMid(app));
    }
}
