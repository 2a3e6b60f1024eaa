/*
 * Gives the stat code its own names for helpers inherited from DeviceInfo. Each method passes its
 * arguments straight through and adds no logic, so all behaviour, including how null or empty
 * values are handled, is DeviceInfo's.
 */
package com.tencent.android.tpush.stat.common;

import android.content.Context;

import com.tencent.android.talk.identity.DeviceInfo;

import org.json.JSONObject;

/**
 * The stat names for identity.DeviceInfo: device id, MAC, permission check and non-empty puts.
 */
public class StatUtils extends DeviceInfo {

    public static void putString(JSONObject json, String key, String value) {
        putIfNotEmpty(json, key, value);
    }

    public static String getUserId(Context context) {
        return getDeviceId2(context);
    }

    public static String getMachineCode(Context context) {
        return getMacAddress2(context);
    }

    public static boolean checkPermission(Context context, String permission) {
        return checkPermission2(context, permission);
    }
}
