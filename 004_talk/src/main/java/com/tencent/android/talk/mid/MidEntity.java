/*
 * Holds a mid together with device id, MAC and a timestamp, and converts them to and from a JSON
 * object using the short keys ui, mc, mid and ts.
 */
package com.tencent.android.talk.mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class MidEntity {
  String mImei = null;
  String mMac = null;
  /**
   * The default "0" fails LocalMid's 40-character check, so a fresh or unparsable entity always
   * reads as invalid.
   */
  String mMID = "0";
  long mTimestamps = 0;
  
  static final String TAG_IMEI = "ui";
  static final String TAG_MAC = "mc";
  static final String TAG_MID = "mid";
  static final String TAG_TIMESTAMPS = "ts";

  boolean isMidValid() {
    return LocalMid.isMidValid(mMID);
  }
  
  /**
   * Null, empty or malformed input gives an entity with defaults. Keys that are absent or JSON
   * null keep their defaults, and a JSONException part way through keeps the fields already set.
   */
  static MidEntity parse(String jsonStr) {
    MidEntity entity = new MidEntity();
    if (jsonStr != null && jsonStr.length() > 0) {
      try {
        JSONObject obj = new JSONObject(jsonStr);
        if (!obj.isNull(TAG_IMEI)) entity.mImei = obj.getString(TAG_IMEI);
        if (!obj.isNull(TAG_MAC)) entity.mMac = obj.getString(TAG_MAC);
        if (!obj.isNull(TAG_MID)) entity.mMID = obj.getString(TAG_MID);
        if (!obj.isNull(TAG_TIMESTAMPS)) entity.mTimestamps = obj.getLong(TAG_TIMESTAMPS);
      } catch (JSONException ex) {
        Log.w("MID", "", ex);
      }
    }
    return entity;
  }
  
  @Override
  public String toString() {
    return encode().toString();
  }
  
  /**
   * Strings go through StatUtil.jsonPut while ts is always put; a JSONException is swallowed and
   * the partly built object is returned.
   */
  JSONObject encode() {
    JSONObject obj = new JSONObject();
    try {
      StatUtil.jsonPut(obj, TAG_IMEI, mImei);
      StatUtil.jsonPut(obj, TAG_MAC, mMac);
      StatUtil.jsonPut(obj, TAG_MID, mMID);
      obj.put(TAG_TIMESTAMPS, mTimestamps);
    } catch (JSONException e) {
    }
    return obj;
  }
}
