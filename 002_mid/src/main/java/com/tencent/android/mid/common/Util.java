/*
 * Static aliases that give the mid package identity.DeviceInfo's string coding and its device-id
 * and Wi-Fi MAC lookups. Every method passes its argument through unchanged and returns the
 * inherited method's result as it is.
 */
package com.tencent.android.mid.common;

import android.content.Context;

import com.tencent.android.talk.identity.DeviceInfo;

/**
 * The MTA names for identity.DeviceInfo: the RC4 + Base64 coding of stored values and the device's
 * IMEI and Wi-Fi MAC.
 */
public class Util extends DeviceInfo {

    public static String encode(String str) {
        return encodeBase64(str);
    }

    public static String decode(String str) {
        return decodeBase64(str);
    }

    public static String getDeviceID(Context context) {
        return getDeviceId2(context);
    }

    public static String getWifiMacAddress(Context context) {
        return getMacAddress2(context);
    }
}
