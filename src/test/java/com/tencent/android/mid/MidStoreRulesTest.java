/*
 * Checks that a store is skipped when its permission is not among the app's requested permissions,
 * and that an unparseable record leads to no mid.
 */
package com.tencent.android.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import com.tencent.android.mid.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidStoreRulesTest {
    private static final String KEY = "__MTA_DEVICE_INFO__";

    @Test
    public void storesWithoutPermissionAreSkippedAndBadRecordsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Editing the shadow's package info changes which permissions the app appears to request.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        requested.remove("android.permission.WRITE_EXTERNAL_STORAGE");
        info.requestedPermissions = requested.toArray(new String[0]);
        LocalStorage stores = LocalStorage.getInstance(app);
        // The internal-storage store writes under external storage, so without
        // WRITE_EXTERNAL_STORAGE the device file is never created.
        stores.saveToInternalStorage(KEY, "x");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/.mid/device").exists());

        // The removals add up: from here on, neither permission is requested.
        requested.remove("android.permission.WRITE_SETTINGS");
        info.requestedPermissions = requested.toArray(new String[0]);
        stores.saveToSettingsSystem(KEY, "y");
        assertNull(Settings.System.getString(app.getContentResolver(), KEY));

        // This store has no permission to lose, but its value does not parse.
        stores.saveToSharedPreference(KEY, "not a record");
        assertNull(DeviceInfo.parse(Util.decode("not a record")));
        // With the other two stores skipped and the preference record unreadable, getMid falls
        // back to "0".
        assertEquals("0", MidInterface.getMid(app));
    }
}
