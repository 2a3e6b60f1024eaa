/*
 * Shows that checkDevice keeps its first answer in the static field isAvailable. The first call,
 * made without Play services, gives false. Installing the package then changes nothing, because
 * the cached answer is returned. Only after the field is set back to -1 is the device checked
 * again, which gives true and stores 1.
 */
package com.tencent.android.tpush.otherpush.fcm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmDeviceTest {

    @Test
    public void playServicesAreCheckedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(OtherPushImpl.checkDevice(app));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertFalse(OtherPushImpl.checkDevice(app));

        Field checked = OtherPushImpl.class.getDeclaredField("isAvailable");
        checked.setAccessible(true);
        // -1 marks the check as not yet done, so the next call looks at the package manager again.
        checked.set(null, -1);
        assertTrue(OtherPushImpl.checkDevice(app));
        assertEquals(1, checked.get(null));
    }
}
