/*
 * Adds an int version to the id record, written to and read back from the same JSON object under
 * the key "ver". parse lets MidInfo.read fill the inherited fields, then reads the version from a
 * second parse of the same string. compareTo ranks two records by version first and by time only
 * when the versions are equal, so a caller choosing among several stored copies keeps the one that
 * compares highest.
 */
package com.tencent.android.mid;

import com.tencent.android.talk.identity.MidInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MTA device record: the device id record (mid, IMEI, MAC, time) with a version that every
 * update raises.
 */
public class DeviceInfo extends MidInfo {
    /**
     * Zero both for a new record and for JSON that has no "ver" key.
     */
    private int version = 0;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTimestamps(long timestamps) {
        this.time = timestamps;
    }

    public String getImei() {
        return deviceId;
    }

    public void setImei(String imei) {
        this.deviceId = imei;
    }

    public String getMac() {
        return macAddress;
    }

    public void setMac(String mac) {
        this.macAddress = mac;
    }

    @Override
    public JSONObject encode() {
        // The inherited keys come from MidInfo.encode; "ver" is added to that same object, so the
        // output holds both sets of keys.
        JSONObject obj = super.encode();
        try {
            obj.put("ver", version);
        } catch (JSONException e) {
        }
        return obj;
    }

    /** Null when the string is not a record. */
    public static DeviceInfo parse(String json) {
        DeviceInfo info = new DeviceInfo();
        // read returns false for text that is not a JSON object, and that gives null here.
        // MidInfo.parse instead returns a record with default fields.
        if (json == null || !info.read(json)) {
            return null;
        }
        try {
            // optInt keeps 0 when "ver" is missing or is not a number.
            info.version = new JSONObject(json).optInt("ver", 0);
        } catch (JSONException e) {
            return null;
        }
        return info;
    }

    /** Positive when this record is newer: the higher version, then the later time. */
    public int compareTo(DeviceInfo other) {
        if (version != other.version) {
            return version > other.version ? 1 : -1;
        }
        // Example: versions 3 and 3 with times 100 and 200 give -1. Versions 4 and 3 give 1,
        // whatever the times.
        return time == other.time ? 0 : (time > other.time ? 1 : -1);
    }
}
