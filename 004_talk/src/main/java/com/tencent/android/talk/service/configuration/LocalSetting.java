/*
 * Saves and reads each app's IM service version and type as a small JSON string
 * {"v":version,"t":type} through Util. The key is KEY plus a package name, so any app can read
 * another app's entry by passing that app's package name.
 */
package com.tencent.android.talk.service.configuration;

import android.content.Context;

import com.tencent.android.talk.service.util.Util;

import org.json.JSONObject;

/**
 * 每个应用的IM服务版本信息，存在设备共享的存储中，其他应用也可以读取
 */
public class LocalSetting {
	private static final String KEY = "imcloud.setting,";

	public static class SettingInfo {
		public float version;
		public int type;

		public SettingInfo(float version, int type) {
			this.version = version;
			this.type = type;
		}
	}

	public static void setSetting(Context context, SettingInfo info) {
		try {
			JSONObject js = new JSONObject();
			// JSONObject stores the float as a double; getSettingByPackageName casts it back, so
			// 1.5f reads back as 1.5f.
			js.put("v", (double) info.version);
			js.put("t", info.type);
			// Any failure while building or saving the entry is ignored, so the previous entry
			// stays in place.
			Util.putString(context, KEY + context.getPackageName(), js.toString());
		} catch (Exception e) {
		}
	}

	public static SettingInfo getSetting(Context context) {
		return getSettingByPackageName(context, context.getPackageName());
	}

	/**
	 * 没有记录时返回版本0
	 */
	public static SettingInfo getSettingByPackageName(Context context, String pkgName) {
		try {
			JSONObject js = new JSONObject(Util.getString(context, KEY + pkgName));
			// A missing field defaults to 0. Text that cannot be parsed, or a missing entry that
			// makes the parse throw, gives SettingInfo(0, 0).
			return new SettingInfo((float) js.optDouble("v", 0), js.optInt("t", 0));
		} catch (Exception e) {
			return new SettingInfo(0, 0);
		}
	}
}
