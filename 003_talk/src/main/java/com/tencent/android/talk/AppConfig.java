/*
 * Lazily reads the app id and key from manifest metadata through MetaDataReader and caches them in
 * static fields. The class-level lock makes concurrent first calls read each value only once.
 */
package com.tencent.android.talk;

import android.content.Context;

import com.tencent.android.talk.common.MetaDataReader;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.util.StringUtil;

public class AppConfig {

	private static final String LOG_TAG = AppConfig.class.getSimpleName();

	private static String appSecret = "";
	private static String appTag = "";
	private static int appId = -1;
	private static String appKey = "";

	/**
	 * -1 means "not read yet". If the entry is missing or is not an Integer, the cast fails and is
	 * logged, the field stays -1, and the lookup repeats on every later call.
	 */
	public static synchronized int getAppId(Context context) {
		if (appId == -1) {
			Object obj = MetaDataReader.getMetaData(context,
					"IM_APP_ID", null);
			if (null != obj) {
				try {
					appId = (Integer) obj;
				} catch (Exception e) {
					Logger.e(LOG_TAG, "get appid error", e);
				}
			}
		}

		return appId;
	}

	public static synchronized String getAppKey(Context context) {
		// An empty key counts as unread, so the metadata is read again until a non-empty value is
		// cached.
		if (StringUtil.isEmpty(appKey)) {
			Object obj = MetaDataReader.getMetaData(context,
					"IM_APP_KEY", null);
			if (null != obj) {
				try {
					appKey = String.valueOf(obj);
				} catch (Exception e) {
					Logger.e(LOG_TAG, "get appid error", e);
				}
			}
		}

		return appKey;
	}
}
