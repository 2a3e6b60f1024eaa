/*
 * Holds a device id, MAC, mid and timestamp and converts them to and from JSON. parse never
 * returns null, and read reports whether the text parsed. encode builds what toString prints;
 * subclasses add keys by extending encode and reuse read for the shared fields.
 */
package com.tencent.android.talk.identity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device id record as MidStorage keeps it: JSON with the keys ui, mc, mid and ts.
 */
public class MidInfo {
	public String deviceId = null;
	public String macAddress = null;
	/**
	 * "0" both for a new record and when the JSON has no "mid".
	 */
	public String mid = "0";
	public long time = 0;

	public static MidInfo parse(String json) {
		MidInfo info = new MidInfo();
		// The result of read is ignored, so null or unparseable text yields a record with the
		// default field values.
		info.read(json);
		return info;
	}

	/**
	 * Fills the fields from the JSON; false when it does not parse.
	 */
	protected boolean read(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// A missing key leaves the field null, because null is the fallback.
			deviceId = obj.optString("ui", null);
			macAddress = obj.optString("mc", null);
			mid = obj.optString("mid", "0");
			time = obj.optLong("ts", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isValid() {
		return MidHelper.isValidMid(mid);
	}

	public JSONObject encode() {
		JSONObject obj = new JSONObject();
		DeviceInfo.putIfNotEmpty(obj, "ui", deviceId);
		DeviceInfo.putIfNotEmpty(obj, "mc", macAddress);
		DeviceInfo.putIfNotEmpty(obj, "mid", mid);
		try {
			obj.put("ts", time);
		} catch (JSONException e) {
		}
		return obj;
	}

	@Override
	public String toString() {
		return encode().toString();
	}
}
