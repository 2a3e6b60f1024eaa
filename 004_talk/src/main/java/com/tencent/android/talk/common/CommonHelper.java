/*
 * Static helpers that turn JSON, manifest meta-data and Wi-Fi scan lookups into plain return
 * values instead of checked exceptions. The JSON and meta-data helpers fall back to a
 * caller-supplied default, while the Wi-Fi helper sorts the latest scan results by signal and
 * returns the first n access points as a JSON array.
 */
package com.tencent.android.talk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.tencent.android.talk.logging.TLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonHelper {
    /**
     * A null value is skipped and reported as false; otherwise put mutates the caller's object,
     * and reassigning json only changes the local reference.
     */
    public static boolean jsonPut(JSONObject json, String name, Object value) {
        if (value == null) {
            return false;
        }
        try {
            json = json.put(name, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
    
    public static Object jsonGet(JSONObject json, String name, Object defValue) {
        try {
            // Checking has() first lets a missing key return defValue without going through
            // JSONException.
            if (json.has(name)) {
                return json.get(name);
            } else {
                return defValue;
            }
        } catch (JSONException e) {
            return defValue;
        }
    }
    public static Object getMetaData(Context context,String key,Object def)
    {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == appInfo)
                return def;
            // metaData is null when the manifest declares no meta-data entries; the resulting
            // NullPointerException is caught below and yields def.
            Object meta = appInfo.metaData.get(key);
            if (null == meta) {
                return def;
            }
            return meta;
        } catch (Throwable e) {
            TLogger.e("TPush", "",e);
            return def;
        }
    }

    public static JSONArray getWifiTopN(Context context,int n)
    {
        try {
            WifiManager wmr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null!=wmr) {
                List<ScanResult> rlts = wmr.getScanResults();
                // No scan results, or none yet available, gives null rather than an empty array.
                if (null==rlts || rlts.size()==0) {
                    return null;
                }

                // strongest signal (smallest absolute level) first
                Collections.sort(rlts, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult lhs, ScanResult rhs) {
                        // Levels are dBm and normally negative, so comparing absolute values
                        // orders -40 before -70, strongest first.
                        int a = Math.abs(lhs.level);
                        int b = Math.abs(rhs.level);
                        if (a > b) {
                            return 1;
                        } else if (a == b) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });

                JSONArray result =new JSONArray();
                // Stops at whichever is smaller, list size or n; n of zero or less yields an empty
                // array.
                for (int i=0;i<rlts.size() && i<n ;i++) {
                    ScanResult s = rlts.get(i);
                    JSONObject so = new JSONObject();
                    so.put("bs",s.BSSID);
                    so.put("ss",s.SSID);
                    result.put(so);
                }

                return result;
            }
        } catch (Throwable e) {
            TLogger.e("TPush", "getMetaData",e);
            return null;
        }

        // Reached only when no WifiManager is available.
        return null;
    }
}
