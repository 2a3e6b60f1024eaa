/*
 * Entry point for reading and replacing the device identifier. getMid returns a process-wide
 * cached value and loads it from MidStorageManager only while the cache isn't a valid id.
 * updateLocalMid builds a fresh record and hands it to every storage backend.
 */
package com.tencent.android.talk.identity;

import android.content.Context;
import android.util.Log;

public class MidHelper 
{
	private static String cachedMid = null;

	public static String getMid(Context context)
	{
		// Double-checked: the second test inside the lock stops two threads from both loading; an
		// invalid loaded value is cached and loaded again on the next call.
		if (!isValidMid(cachedMid)) 
		{
			synchronized (MidHelper.class)
			{
				if (!isValidMid(cachedMid)) 
				{
					MidInfo info = MidStorageManager.getInstance(context).getMid();
					cachedMid = info.mid;
				}
			}
		}
		return cachedMid;
	}
	
	public static void updateLocalMid(Context context, String mid) {
		Log.d("MID", "updateLocalMid:" + mid);
		MidInfo info = new MidInfo();
		info.deviceId = DeviceInfo.getDeviceId2(context);
		info.macAddress = DeviceInfo.getMacAddress2(context);
		info.mid = mid;
		info.time = System.currentTimeMillis();
		MidStorageManager.getInstance(context).saveMid(info);
	}
	
	public static boolean isValidMid(String mid) {
		// An id counts as valid when it is exactly 40 characters after trimming surrounding
		// whitespace; null, 39 or 41 characters all fail.
		if (mid != null && mid.trim().length() == 40)
			return true;
		return false;
	}
}
