/*
 * Holds process-wide IM settings in static fields. The app id and key are read lazily from
 * manifest meta-data and cached. The install channel and game server are set by the host app and
 * return an empty string until then. Debug flags are read from, or written to, system settings
 * keyed by the package name.
 */
package com.tencent.android.talk;

import android.content.Context;
import android.provider.Settings;

import com.tencent.android.talk.common.CommonHelper;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.android.talk.service.util.Util;

/**
 * IM cloud的一些配置
 */
public class IMCloudConfig {
	/** The Constant TAG. */
	private static final String TAG = IMCloudConfig.class.getSimpleName();

	/**
	 * 安装渠道
	 * 导入App时，同步传过来的安装渠道
	 */
	private static String installChannel = "";

	/** The game server. */
	private static String gameServer = "";

	/** The app id. */
	private static int appId = -1;

	/** The appkey. */
	private static String appkey = "";

	public static final String TPUSH_ACCESS_ID = "XG_V2_ACCESS_ID";

	public static final String TPUSH_ACCESS_KEY = "XG_V2_ACCESS_KEY";

	public static final String TPUSH_APPID = "IM_APP_ID";

	public static final String TPUSH_APPKEY = "IM_APP_KEY";

	/**
	 * 获取APP id.
	 *
	 * @param context the context
	 * @return the app id
	 */
	public synchronized static int getAppId(Context context) {
		// -1 means not loaded yet. If the meta-data is missing or isn't an Integer, the value
		// stays -1 and the lookup repeats on the next call. Being synchronized keeps concurrent
		// first calls from racing.
		if (appId == -1) {
			Object obj = CommonHelper.getMetaData(context, TPUSH_APPID, null);
			if (obj != null) {
				try {
					// A meta-data value that isn't an Integer, such as a string, makes this cast
					// throw; the error is logged and appId keeps -1.
					appId = (Integer) obj;
				} catch (Exception e) {
					TLogger.e(TAG, "get appid error", e);
				}
			}
		}
		return appId;
	}

	/**
	 * 获取APP key.
	 *
	 * @param context the context
	 * @return the app key
	 */
	public synchronized static String getAppKey(Context context) {
		// An empty key is treated as unloaded, so it is fetched again on every call until a
		// non-empty value is found.
		if (StringUtil.isEmpty(appkey)) {
			Object obj = CommonHelper.getMetaData(context, TPUSH_APPKEY, null);
			if (obj != null) {
				try {
					appkey = String.valueOf(obj);
				} catch (Exception e) {
					TLogger.e(TAG, "get appid error", e);
				}
			}
		}
		return appkey;
	}

	/**
	 * Checks if is enable debug.
	 *
	 * @param context the context
	 * @return true, if is enable debug
	 */
	public static boolean isEnableDebug(Context context) {
		// Any non-zero int stored under the key com.tencent.android.tpush.debug,<package> turns
		// debug on; an absent value reads as 0.
		if (Util.getInt(context, "com.tencent.android.tpush.debug," + context.getPackageName(), 0) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 导入App时，同步传过来的安装渠道
	 * @param install
	 */
	public static void setInstallChannel(Context context, String install) {
		// Null, empty or whitespace-only values are ignored and the previous channel is kept.
		if (context == null || install == null || install.trim().length() == 0) {
			return;
		}
		installChannel = install;
	}

	public static String getInstallChannel(Context context) {
		return installChannel;
	}

	/**
	 * 设置服务器对应的大区名
	 * @param server
	 */
	public static void setGameServer(Context context, String server) {
		// Same rule as the channel: a blank server name leaves the stored one unchanged.
		if (context == null || server == null || server.trim().length() == 0) {
			return;
		}
		gameServer = server;
	}

	public static String getGameServer(Context context) {
		return gameServer;
	}

	/**
	 * 打开消息处理结果的通知，以便于调试使用
	 * @param context
	 * @param debug 默认为false
	 */
	public static void setReportDebugMode(Context context, boolean debug) {
		if (context == null) {
			return;
		}
		try {
			// Stores 1 or 0 under <package>.report.mode; anything thrown by the write is logged
			// and the setting is left as it was.
			Settings.System.putInt(context.getContentResolver(), context.getPackageName() + ".report.mode", (debug ? 1 : 0));
		} catch (Throwable e) {
			TLogger.e(TAG, "setReportDebugMode", e);
		}
	}

	public static boolean getReportDebugMode(Context context) {

		try {
			// This getInt has no default and throws when the key was never written, which maps to
			// false; any non-zero value reads as true.
			int nRet = Settings.System.getInt(context.getContentResolver(), context.getPackageName() + ".report.mode");
			if (nRet == 0) {
				return false;
			}
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
		return true;
	}
}
