/*
 * Keeps the device mid in a static field. On first need it loads the value from UnifiedStorage,
 * and on update it writes a full MidEntity back, filled with the device id, wifi MAC and current
 * time.
 */
package com.tencent.android.talk.mid;

import android.content.Context;
import android.util.Log;

public class LocalMid {
  private static String midString = null;
  
  public static String getLocalMid(Context context) {
    // Storage is read again on every call until a valid value is cached; the entity default "0" is
    // not valid, so an empty store means a fresh read each time.
    if (!isMidValid(midString)) {
      synchronized (LocalMid.class) {
        if (!isMidValid(midString)) {
          MidEntity m = UnifiedStorage.getInstance(context).readMidEntity();
          midString =  m.mMID;
        }
      }
    }
    return midString;
  }

  public static void updateLocalMid(Context context, String mid) {
    Log.d("MID", "updateLocalMid:" + mid);
    MidEntity m = new MidEntity();
    m.mImei = StatUtil.getDeviceID(context);
    m.mMac = StatUtil.getWifiMacAddress(context);
    m.mMID = mid;
    m.mTimestamps = System.currentTimeMillis();
    
    UnifiedStorage.getInstance(context).writeMidEntity(m);
    midString = mid;
  }
  
  /**
   * Valid means non-null and exactly 40 characters after trimming.
   */
  public static boolean isMidValid(String mid) {
    if(null != mid && mid.trim().length() == 40){
      return true;
    }
    return false;
  }
}
