/*
 * Static helpers for a push/IM service: they query the PackageManager for apps and services that
 * answer fixed intent actions, read device and network facts, and store small values in
 * Settings.System under hashed keys. Each put/get pair goes through the private getKey(String), so
 * a value written with a plain key is read back by the matching get with the same plain key; the
 * service version and service package name helpers are built on these pairs. Most methods catch
 * their own exceptions, log through TLogger and return a fallback such as "", "0", 0, -1, false or
 * null, so callers test for these values instead of catching. Root detection is cached twice, in
 * isRooted and in RootCmd.systemRootState, for the life of the process.
 */
package com.tencent.android.talk.service.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.IMCloudService;
import com.tencent.teg.util.AndroidUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

	private Util() {
	}

	/**
	 * Gathers activities resolving two intents plus broadcast receivers for the SDK action, then
	 * keeps one ResolveInfo per application package. Receivers are added last, so for a package
	 * found by both queries the receiver entry replaces the activity entry. The returned list
	 * follows HashMap order, not query order. Returns null when context is null or any query
	 * throws.
	 */
	public static List<ResolveInfo> getLocalPushAppsInfo(Context context) {
		if (context != null) {
			try {
				Map<String, ResolveInfo> infoMap = new HashMap<String, ResolveInfo>();
				List<ResolveInfo> infoArray;
				PackageManager pm = context.getPackageManager();
				infoArray = pm.queryIntentActivities(new Intent("android.intent.action"), PackageManager.GET_INTENT_FILTERS);
				infoArray.addAll(pm.queryIntentActivities(new Intent(""), PackageManager.GET_INTENT_FILTERS));
				infoArray.addAll(pm.queryBroadcastReceivers(new Intent("com.tencent.android.talk.action.SDK"), PackageManager.GET_DISABLED_COMPONENTS));
				// Keying by package name is what removes duplicates; an app matched by all three
				// queries still yields one entry.
				for (ResolveInfo info : infoArray) {
					infoMap.put(info.activityInfo.applicationInfo.packageName, info);
				}
				infoArray = null;
				return new ArrayList<ResolveInfo>(infoMap.values());
			} catch (Exception e) {
				TLogger.e("XGService", "getLocalPushAppsInfo", e);
			}
		}
		return null;
	}

	/**
	 * Returns services matching the action, disabled ones included; null (not an empty list) when
	 * context is null or the query throws, so callers must handle both.
	 */
	public static List<ResolveInfo> getLocalPushServicesInfo(Context context, String action) {
		List<ResolveInfo> infos = null;
		if (context != null) {
			Intent intent = new Intent(action);
			try {
				infos = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
			} catch (Exception e) {
				TLogger.e("XGService", "getLocalPushServicesInfo", e);
			}
		} else {
			TLogger.e("XGService", "getLocalPushServicesInfo the context == null");
		}
		return infos;
	}

	public static List<ResolveInfo> getLocalPushServiceInfoByQueryIntentServices(Context context) {
		List<ResolveInfo> infos = null;
		if (context != null) {
			// An explicit intent naming IMCloudService in this context's package, so the query can
			// only return this app's own declaration of that service.
			Intent intent = new Intent(context, IMCloudService.class);
			try {
				infos = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
			} catch (Exception e) {
				TLogger.e("XGService", "getLocalPushServiceInfoByQueryIntentServices", e);
			}
		}
		return infos;
	}

	/**
	 * True only when a package from getLocalPushAppsInfo has exactly this name; a null or blank
	 * name, null context or failed lookup all give false.
	 */
	public static boolean isLocalApp(Context context, String pkgName) {
		if (com.tencent.android.talk.common.Util.isNullOrEmptyString(pkgName))
			return false;
		if (context != null) {
			try {
				List<ResolveInfo> infos = getLocalPushAppsInfo(context);
				if (infos != null) {
					for (ResolveInfo resolveInfo : infos) {
						if (pkgName.equals(resolveInfo.activityInfo.packageName))
							return true;
					}
				}
			} catch (Exception e) {
				TLogger.e("XGService", "isLocalApp", e);
			}
		}

		return false;
	}

	public static boolean isPkgHasRemoteService(Context context, String pkgName) {
		if (com.tencent.android.talk.common.Util.isNullOrEmptyString(pkgName))
			return false;

		if (context != null) {
			try {
				// The action is built from the package name, e.g. "com.example.app" gives
				// "com.example.app.PUSH_ACTION".
				List<ResolveInfo> apps = getLocalPushServicesInfo(context, pkgName + ".PUSH_ACTION");
				// A null result, which getLocalPushServicesInfo returns when its query throws, is
				// treated the same as a non-empty one and gives true.
				if (apps == null || apps.size() > 0)
					return true;
			} catch (Exception e) {
				TLogger.e("XGService", "isPkgHasRemoteService", e);
			}
		}
		return false;
	}

	public static boolean setServiceSdkVersion(Context context) {
		if (context != null) {
			// Fixed value written through putFloat and read back by getServiceSdkVersion under the
			// same key.
			float version = 10.01F;
			return putFloat(context, "tpush.running.service.version", version);
		}
		return false;
	}

	/**
	 * 检查超级推送是否在运行，如果运行，函数都是false
	 */
	public static boolean checkIsIMServiceStart(Context context) {
		// Binding a LocalServerSocket to the name from getTeaString throws when another process
		// already holds that name, and that case returns false; a successful bind means the name
		// was free, so the socket is closed at once and true is returned.
		LocalServerSocket im_LocalSocket = null;
		try {
			im_LocalSocket = new LocalServerSocket(com.tencent.android.talk.common.Util.getTeaString(context, "com.tencent.imcloud.socket"));
		} catch (Throwable e) {
			return false;
		} finally {
			// Closing in finally releases the name so later checks, or the process that wants to
			// own it, can bind it.
			if (im_LocalSocket != null) {
				try {
					im_LocalSocket.close();
				} catch (Exception e) {
					TLogger.e("Util", "checkIsIMServiceStart", e);
				}
			}
		}
		return true;
	}

	public static float getServiceSdkVersion(Context context) {
		if (context != null) {
			// 0.0F when nothing was stored, when context is null, and also when getFloat itself
			// fails.
			return getFloat(context, "tpush.running.service.version", 0.0F);
		}
		return 0.0F;
	}

	public static boolean isNullOrEmptyString(String str) {
		// Whitespace-only text counts as empty, e.g. "   " gives true.
		return (str == null || str.length() == 0 || str.trim().length() == 0);
	}

	public static boolean isSDCardMounted() {
		try {
			// Same literal as Environment.MEDIA_MOUNTED, which isSdcardExist compares against.
			return "mounted".equals(Environment.getExternalStorageState());
		} catch (Exception e) {
			TLogger.e("XGService", "isSDCardMounted", e);
		}

		return false;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getIMEI(Context ctx) {
		try {
			// A null context or any exception, such as a missing phone-state permission, gives "";
			// getDeviceId's own result, which can be null, is passed through as is.
			if (ctx == null)
				return "";
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception ex) {
			TLogger.e("Util", ">>get imei err", ex);
			return "";
		}
	}

	/**
	 * 网络类型(0--未知，1--wifi，2--2G，3--3G，4--4G)
	 */

	public static byte getNetworkType(Context context) {
		// Besides the documented codes, -1 means context is null, there is no active network, it
		// is not available or connected, or a call threw; 0 is also returned when
		// ConnectivityManager is missing or the type is neither Wi-Fi nor mobile.
		if (context != null) {
			try {
				ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivity == null) {
					return 0;
				}
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info == null)
					return -1;
				if (!info.isAvailable() || !info.isConnected()) {
					return -1;
				} else {
					// 1 and 0 are the values of ConnectivityManager.TYPE_WIFI and TYPE_MOBILE.
					if (info.getType() == 1) {
						return 1;
					}
					if (info.getType() == 0) {
						// Mobile subtypes are grouped by generation, e.g. NETWORK_TYPE_HSPA gives
						// 3 and NETWORK_TYPE_LTE gives 4; any subtype not listed gives 0.
						switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							return 2;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							return 3;
						case TelephonyManager.NETWORK_TYPE_LTE:
							return 4;
						default:
							return 0;
						}
					}
					return 0;
				}

			} catch (Exception e) {
				TLogger.e("XGService", "getNetworkType", e);
			}
		}
		return -1;
	}

	/**
	 * 网络制式（0--未知，1--电信，2--联通，3--移动）
	 */

	public static byte getIsp(Context ctx) {
		// Stays 0 for a null context, a null or unlisted operator string, or an exception.
		byte myIsp = 0;
		if (ctx != null) {
			try {
				TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String operator = telManager.getSimOperator();

				if (operator != null) {
					// getSimOperator returns the MCC+MNC string; it must equal one of these fixed
					// strings exactly, each group mapping to the code in the doc comment above.
					if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007") || operator.equals("46020")) {
						myIsp = 3;
					} else if (operator.equals("46001") || operator.equals("46006")) {
						myIsp = 2;
					} else if (operator.equals("46003") || operator.equals("46005")) {
						myIsp = 1;
					}
				}
			} catch (Exception e) {
				TLogger.e("XGService", "getIsp", e);
			}
		}
		return myIsp;
	}

	public static long tryParseLong(String str, long defaultValue) {
		// Null or blank input returns defaultValue without logging; text with spaces, e.g. " 42 ",
		// fails Long.parseLong, is logged and also returns defaultValue.
		if (!Util.isNullOrEmptyString(str)) {
			try {
				return Long.parseLong(str);
			} catch (NumberFormatException e) {
				TLogger.e("TPush", "+++ parse long exception", e);
			}
		}

		return defaultValue;
	}

	public static String getKey(Context ctx) {
		if (ctx != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				// On Wi-Fi the key is the BSSID, or the IPv4 address when that is unavailable.
				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
					return getIpOrMac(ctx);
				// Otherwise the two byte codes are joined as decimal text, e.g. isp 3 and type 4
				// give "34", and type -1 gives "3-1".
				return "" + getIsp(ctx) + getNetworkType(ctx);
			} catch (Exception e) {
				TLogger.e("XGService", "getKey", e);
			}
		}
		return "";
	}

	public static String getIpOrMac(Context ctx) {
		String mac = getRouteMac(ctx);
		// "0" is the no-value marker from getRouteMac; getBSSID can also return null, and both
		// fall back to the IP lookup.
		if (mac != null && !mac.equals("0"))
			return mac;

		return getLocalIpAddress();
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or "0" when
	 * there is none or enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			if (NetworkInterface.getNetworkInterfaces() == null)
				return "0";
			ArrayList<NetworkInterface> mylist = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface ni : mylist) {
				ArrayList<InetAddress> iaList = Collections.list(ni.getInetAddresses());
				for (InetAddress address : iaList) {
					// ignore the loop back address
					if (!address.isLoopbackAddress()) {
						String ip = address.getHostAddress();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(ip);
						if (isIPv4) {
							return ip;

						}
					}
				}
			}

		} catch (Exception e) {
			TLogger.e("XGService", "getLocalIpAddress", e);
		}
		return "0";
	}

	/**
	 * 
	 * @return MAC 地址。 由WIFI决定。 如果没有打开WIFI，不能获取。
	 */

	public static String getRouteMac(Context ctx) {
		// A null ctx or missing WifiManager throws inside the try and yields "0", as does a null
		// WifiInfo.
		try {

			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null)
				return "0";
			return wifiInfo.getBSSID();
		} catch (Exception e) {
			TLogger.e("XGService", "getRouteMac", e);
		}
		return "0";
	}

	/**
	 * @param ipAddress
	 *            ip地址转换为四段
	 *            
	 */
	public static long parseIpAddress(String ipAddress) {
		// Null input and the "0" marker from getLocalIpAddress both give 0.
		long end_ip = 0;
		if (ipAddress != null && !ipAddress.equals("0")) {
			ipAddress = ipAddress.trim();
			long[] ip = new long[4];
			// 先找到IP地址字符串中.的位置
			int position1 = ipAddress.indexOf(".");
			int position2 = ipAddress.indexOf(".", position1 + 1);
			int position3 = ipAddress.indexOf(".", position2 + 1);
			// 将每个.之间的字符串转换成整型
			try {
				ip[3] = Long.parseLong(ipAddress.substring(0, position1));
				ip[2] = Long.parseLong(ipAddress.substring(position1 + 1, position2));
				ip[1] = Long.parseLong(ipAddress.substring(position2 + 1, position3));
				ip[0] = Long.parseLong(ipAddress.substring(position3 + 1));
			} catch (Exception e) {
				ip[1] = 0;
				ip[3] = 0;
				ip[2] = 0;
				ip[0] = 0;
				TLogger.e("TPush", "service Util@@parseIpAddress(" + ipAddress + ")", e);
			}
			end_ip = (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
		}

		return end_ip;
	}

	/**
	 *@param longIp
	 *            long的ip地址转换成string格式的ip地址
	 */
	public static String longToIP(long longIp) {
		StringBuffer sb = new StringBuffer("");
		// 取低8位
		sb.append(String.valueOf(longIp & 0xff));
		sb.append(".");
		// 取低16位，然后右移8位
		sb.append(String.valueOf((longIp & 0x00FFFF) >>> 8));
		sb.append(".");
		// 取低24位，然后右移16位
		sb.append(String.valueOf((longIp & 0x00FFFFFF) >>> 16));
		sb.append(".");
		// 直接右移24位
		sb.append(String.valueOf((longIp >>> 24)));
		return sb.toString();
	}

	/**
	 * 构造反馈的Intent
	 */
	public static Intent getFeedbackIntent(int errcode, String pkgname, int errtype) {
		Intent intent = new Intent("com.tencent.android.talk.action.FEEDBACK");
		// With no package set the intent is implicit and can reach any receiver for the action;
		// otherwise it is limited to that package.
		if (pkgname != null && pkgname.length() != 0)
			intent.setPackage(pkgname);
		intent.putExtra("TPUSH.FEEDBACK", errtype);
		intent.putExtra("TPUSH.ERRORCODE", errcode);

		return intent;
	}

	/**
	 * The Settings key is the hex digest from AndroidUtil.getMD5(); if hashing throws, the plain
	 * key is used instead, so the value then sits under a different name than a hashed write would
	 * use.
	 */
	private static String getKey(String keyValue) {
		try {
			return AndroidUtil.getMD5().digest(keyValue);
		} catch (Throwable e) {
			return keyValue;
		}
	}

	public static boolean putString(Context context, String key, String value) {
		try {
			key = getKey(key);
			// Writing Settings.System needs the WRITE_SETTINGS permission; a refusal surfaces as
			// an exception and returns false.
			return Settings.System.putString(context.getContentResolver(), key, value);
		} catch (Exception exception) {
			TLogger.e("XGService", "putString", exception);
		}
		return false;
	}

	public static String getString(Context context, String key) {
		try {
			key = getKey(key);
			// Settings.System returns null for a missing key, while an exception returns "".
			return Settings.System.getString(context.getContentResolver(), key);
		} catch (Exception exception) {
			TLogger.e("XGService", "getString", exception);
		}
		return "";
	}

	public static boolean putFloat(Context context, String key, float f) {
		try {
			key = getKey(key);
			return Settings.System.putFloat(context.getContentResolver(), key, f);
		} catch (Exception exception) {
			TLogger.e("XGService", "putFloat", exception);
		}
		return false;
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		try {
			key = getKey(key);
			// defaultValue is returned when the key is missing, but an exception returns 0
			// instead.
			return Settings.System.getFloat(context.getContentResolver(), key, defaultValue);
		} catch (Exception exception) {
			TLogger.e("XGService", "getFloat", exception);
		}
		return 0;
	}

	public static boolean putLong(Context context, String key, long value) {
		try {
			key = getKey(key);
			// Same hashing and false-on-exception rule as the other put helpers.
			return Settings.System.putLong(context.getContentResolver(), key, value);
		} catch (Exception exception) {
			TLogger.e("XGService", "putLong", exception);
		}
		return false;
	}

	public static long getLong(Context context, String key, long defaultValue) {
		try {
			key = getKey(key);
			// As with getFloat, an exception returns 0, not defaultValue.
			return Settings.System.getLong(context.getContentResolver(), key, defaultValue);
		} catch (Exception exception) {
			TLogger.e("XGService", "getLong", exception);
		}
		return 0;
	}

	public static boolean putInt(Context context, String key, int value) {
		try {
			key = getKey(key);
			return Settings.System.putInt(context.getContentResolver(), key, value);
		} catch (Exception exception) {
			TLogger.e("XGService", "putInt", exception);
		}
		return false;
	}

	public static int getInt(Context context, String key, int defaultValue) {
		try {
			key = getKey(key);
			// A missing key gives defaultValue; an exception gives 0.
			return Settings.System.getInt(context.getContentResolver(), key, defaultValue);
		} catch (Exception exception) {
			TLogger.e("XGService", "getInt", exception);
		}
		return 0;
	}

	public static String getLauncherPackageName(Context ctx) {
		if (ctx == null)
			return null;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Resolves the activity for the home intent without choosing one.
		ResolveInfo res = ctx.getPackageManager().resolveActivity(intent, 0);
		if (res.activityInfo == null) {
			return null;
		}
		// When no default launcher is chosen, the resolved activity belongs to the system package
		// "android", which is reported as null.
		if (res.activityInfo.packageName.equals("android")) {
			return null;
		} else {
			return res.activityInfo.packageName;
		}
	}

	/**
	 * Cache for hasRootAccess: -1 not yet checked, 0 not rooted, 1 rooted.
	 */
	private static int isRooted = -1;

	public static int hasRootAccess(Context ctx) {
		// After the first call the cached answer is returned, so a change on the device is not
		// seen until the process restarts.
		if (isRooted != -1) {
			return isRooted;
		}
		try {
			// Any Throwable from the check is treated as not rooted and cached as 0.
			if (RootCmd.isRootSystem()) {
				isRooted = 1;
				return isRooted;
			}
		} catch (Throwable exception) {

		}
		isRooted = 0;
		return isRooted;
	}

	/**
	 * Keeps its own cached state in systemRootState using the same -1/0/1 scheme, so only the
	 * first call touches the file system.
	 */
	static class RootCmd {
		// 1 --- 已经root 0 --- 没有root -1 -- 没有检测
		private static final int kSystemRootStateUnknown = -1;
		private static final int kSystemRootStateDisable = 0;
		private static final int kSystemRootStateEnable = 1;
		private static int systemRootState = kSystemRootStateUnknown;

		public static boolean isRootSystem() {
			if (systemRootState == kSystemRootStateEnable) {
				return true;
			} else if (systemRootState == kSystemRootStateDisable) {
				return false;
			}
			File f = null;
			// Only tests whether a file named su exists in one of these directories; nothing is
			// run, and the first hit sets the enabled state.
			final String[] kSuSearchPaths = { "/bin/", "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
			try {
				for (int i = 0; i < kSuSearchPaths.length; i++) {
					f = new File(kSuSearchPaths[i] + "su");
					if (f != null && f.exists()) {
						systemRootState = kSystemRootStateEnable;
						return true;
					}
				}
			} catch (Exception e) {

			}
			systemRootState = kSystemRootStateDisable;
			return false;
		}

	}

	/**
	 * Returns "WIFI" on Wi-Fi; on mobile, the NetworkInfo extra info when present, else "MOBILE";
	 * for other types, the extra info or the type name. Not connected, a null type name, a null
	 * context or any error gives "".
	 */
	public static String getLinkedWay(Context context) {
		String way = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
				return way;
			}
			String networkName = activeNetworkInfo.getTypeName();
			String extraInfo = activeNetworkInfo.getExtraInfo();
			if (networkName == null) {
				return way;
			}
			if (networkName.equalsIgnoreCase("WIFI")) {
				way = "WIFI";
				return way;
			} else if (networkName.equalsIgnoreCase("MOBILE")) {
				if (extraInfo != null) {
					way = extraInfo;
					return way;
				} else {
					way = "MOBILE";
					return way;
				}
			} else {
				if (extraInfo != null) {
					way = extraInfo;
					return way;
				} else {
					way = networkName;
					return way;
				}
			}

		} catch (Throwable e) {

		}
		return way;
	}

	private static Map<String, RunningAppProcessInfo> getRunningApp(Context mContext) {
		// Maps every package in every running process to that process; packages sharing a process
		// share one entry, and a package listed twice keeps the last process. A null process list
		// throws here, which getAppList's catch turns into an empty array.
		Map<String, RunningAppProcessInfo> pgkProcessAppMap = new HashMap<String, RunningAppProcessInfo>();
		ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcessList) {
			String[] pkgNameList = appProcess.pkgList;
			for (int i = 0; i < pkgNameList.length; i++) {
				String pkgName = pkgNameList[i];
				pgkProcessAppMap.put(pkgName, appProcess);
			}
		}
		return pgkProcessAppMap;
	}

	private static boolean isSecurityApp(String packageName) {
		if (Util.isNullOrEmptyString(packageName)) {
			return false;
		}
		// Lowercased first, so matching ignores case; a package containing any listed fragment, or
		// the words "safe", "security" or "clean" anywhere, counts.
		packageName = packageName.toLowerCase();

		if (packageName.contains(".lbe.")) {
			return true;
		}

		if (packageName.contains(".qihoo360.")) {
			return true;
		}

		if (packageName.contains("jinshan.")) {
			return true;
		}
		
		if (packageName.contains(".qqpimsecure")) {
			return true;
		}
		
		if (packageName.contains(".phonoalbumshoushou")) {
			return true;
		}

		if (packageName.contains(".netqin.")) {
			return true;
		}

		if (packageName.contains(".kms.")) {
			return true;
		}

		if (packageName.contains(".avg.")) {
			return true;
		}

		if (packageName.contains(".am321.")) {
			return true;
		}

		if (packageName.contains("safe")) {
			return true;
		}

		if (packageName.contains("security")) {
			return true;
		}

		if (packageName.contains("clean")) {
			return true;
		}

		return false;
	}

	/**
	 * Builds one JSON object per installed package that is running or found by
	 * getLocalPushAppsInfo, with keys n (label), p (package), v (version name), r and xg ("1"
	 * flags), and s for system apps. On any Throwable it returns the objects added so far.
	 */
	public static JSONArray getAppList(Context context) {
		JSONArray array = new JSONArray();
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				Map<String, RunningAppProcessInfo> runningApps = getRunningApp(context);
				List<ResolveInfo> xgList = getLocalPushAppsInfo(context);
				Map<String, Integer> xgMap = new HashMap<String, Integer>();
				if (xgList != null && xgList.size() > 0) {
					for (ResolveInfo info : xgList) {
						if (info.activityInfo != null) {
							xgMap.put(info.activityInfo.packageName, 1);
						}
					}
				}
				List<PackageInfo> packages = pm.getInstalledPackages(0);
				for (PackageInfo packageInfo : packages) {
					JSONObject json = new JSONObject();
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Packages that are neither running nor in xgMap are left out entirely.
					if (!(runningApps.containsKey(appInfo.packageName) || xgMap.containsKey(appInfo.packageName))) {
						continue;
					}
					// A package with FLAG_SYSTEM is kept only when isSecurityApp matches it, and
					// is then marked with "s".
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						if (!isSecurityApp(appInfo.packageName)) {
							continue;
						}
						json.put("s", "1");
					}
					String name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
					if (name != null) {
						json.put("n", name);
					}
					if (appInfo.packageName != null) {
						json.put("p", appInfo.packageName);
					}
					if (packageInfo.versionName != null) {
						json.put("v", packageInfo.versionName);
					}
					if (runningApps.containsKey(appInfo.packageName)) {
						json.put("r", "1");
					}
					if (xgMap.containsKey(appInfo.packageName)) {
						json.put("xg", "1");
					}
					array.put(json);
				}
			}

		} catch (Throwable exception) {
			TLogger.e("TPush", "failed to get app.", exception);
		}
		return array;
	}

	/**
	 * Pads on the right with spaces, e.g. ("ab", 4) gives "ab  "; longer strings are returned
	 * whole, not cut, and a null string throws.
	 */
	public static String fixedLengthString(String string, int length) {
		int l = string.length();
		if (l >= length)
			return string;

		for (int i = 0; i < length - l; i++)
			string = string + " ";

		return string;
	}

	public static boolean isSdcardExist() {
		try {
			// Same test as isSDCardMounted, but this one also logs at debug level when the card is
			// not mounted.
			boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (!result)
				TLogger.d("XGService", "SDCard is not mounted");
			return result;
		} catch (Exception e) {
			TLogger.e("XGService", "SDCard is not mounted", e);
		}
		return false;
	}

	public static boolean checkApplicationIcon(Context context) {
		try {
			ApplicationInfo applicationInfo = getAppInfo(context);
			if (applicationInfo == null) {
				TLogger.ee("TPush", "Failed to init due to null ApplicationInfo.");
				return false;
			}
			int mPackageIconId = applicationInfo.icon;
			// An icon id of 0 means the application element declares no icon.
			if (mPackageIconId == 0) {
				TLogger.ee("TPush",
						"Failed to get Application icon in AndroidManifest.xml, You App maybe can not show notification, Please add Application icon in AndroidManifest.xml");
				return false;
			}
			return true;
		} catch (Throwable exception) {
			return false;
		}
	}

	public static ApplicationInfo getAppInfo(Context context) {
		try {
			// Looks up this context's own package; failure is logged and gives null, which
			// checkApplicationIcon reports.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			TLogger.ee("TPush", "Failed to get Application info", e);
			return null;
		}
	}

	public static boolean setServicePackageName(Context context) {
		JSONObject startServiceInfo = new JSONObject();
		try {
			startServiceInfo.put("p", context.getPackageName());
			// JSONObject.put takes a double here, and widening 10.01F gives 10.010000228881836,
			// which is what appears in the stored JSON.
			startServiceInfo.put("v", (double) 10.01F);
			// The JSON text is passed through getTeaString before storing, and
			// getServicePackageName reverses it with deTeaString.
			boolean ret = putString(context, "imcloud.running.service.name", com.tencent.android.talk.common.Util.getTeaString(context, startServiceInfo.toString()));
			return ret;
		} catch (Exception e) {
			TLogger.e_im("TPush", "setServicePackageName", e);
		}
		return false;
	}

	public static String getServicePackageName(Context context) {
		String teaString = null;
		try {
			teaString = getString(context, "imcloud.running.service.name");
			// The result is the whole JSON text with "p" and "v", not the bare package name, so
			// callers must parse it; if getString fails it returns "" and that is what goes to
			// deTeaString.
			teaString = com.tencent.android.talk.common.Util.deTeaString(context, teaString);
		} catch (Exception e) {
			TLogger.e_im("TPush", "setServicePackageName", e);
		}
		return teaString;
	}

}
