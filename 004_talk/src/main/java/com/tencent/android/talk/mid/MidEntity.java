package com.tencent.android.talk.mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class MidEntity {
  String mImei = null;
  String mMac = null;
  String mMID = "0";
  long mTimestamps = 0;
  
  static final String TAG_IMEI = "ui";
  static final String TAG_MAC = "mc";
  static final String TAG_MID = "mid";
  static final String TAG_TIMESTAMPS = "ts";

  boolean isMidValid() {
    return LocalMid.isMidValid(mMID);
  }
  
  static MidEntity parse(String jstonStr) {
    MidEntity deviceInfo = new MidEntity();
    if (jstonStr != null && jstonStr.length() > 0) {
      try {
        JSONObject obj = new JSONObject(jstonStr);
        if (!obj.isNull(TAG_IMEI)) deviceInfo.mImei = obj.getString(TAG_IMEI);
        if (!obj.isNull(TAG_MAC)) deviceInfo.mMac = obj.getString(TAG_MAC);
        if (!obj.isNull(TAG_MID)) deviceInfo.mMID = obj.getString(TAG_MID);
        if (!obj.isNull(TAG_TIMESTAMPS)) deviceInfo.mTimestamps = obj.getLong(TAG_TIMESTAMPS);
      } catch (JSONException ex) {
        Log.w("MID", "", ex);
      }
    }
    return deviceInfo;
  }
  
  @Override
  public String toString() {
    return encode().toString();
  }
  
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
