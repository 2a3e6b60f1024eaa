package com.tencent.android.talk.identity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device id record as MidStorage keeps it: JSON with the keys ui, mc, mid and ts.
 */
public class MidInfo {
	public String deviceId = null;
	public String macAddress = null;
	public String mid = "0";
	public long time = 0;

	public static MidInfo parse(String json) {
		MidInfo info = new MidInfo();
		try {
			JSONObject obj = new JSONObject(json);
			info.deviceId = obj.optString("ui", null);
			info.macAddress = obj.optString("mc", null);
			info.mid = obj.optString("mid", "0");
			info.time = obj.optLong("ts", 0);
		} catch (JSONException e) {
		}
		return info;
	}

	public boolean isValid() {
		return MidHelper.isValidMid(mid);
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		DeviceInfo.putIfNotEmpty(obj, "ui", deviceId);
		DeviceInfo.putIfNotEmpty(obj, "mc", macAddress);
		DeviceInfo.putIfNotEmpty(obj, "mid", mid);
		try {
			obj.put("ts", time);
		} catch (JSONException e) {
		}
		return obj.toString();
	}
}
