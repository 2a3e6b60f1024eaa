/*
 * Connects the app to Firebase Cloud Messaging using settings read from the google-services.json
 * asset, and keeps the registration token and a registered flag in static fields, mirrored per
 * package name in one shared preferences file. registerPush clears the stored token and calls
 * init, which builds FirebaseOptions through resolve and createHashMap, creates or reuses the
 * default FirebaseApp, and stores a token if one is ready. getToken looks in memory, then
 * preferences, then asks FirebaseInstanceId through the app that init assigned, so init must run
 * before that last step can succeed. unregisterPush clears the flag and token on a new thread,
 * while checkDevice caches a Google Play services check. Token and authorized entity are stored
 * encrypted with Rijndael.
 */
package com.tencent.android.tpush.otherpush.fcm.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tencent.android.fcm.TextUtil;
import com.tencent.android.fcm.WorkerThread;
import com.tencent.android.tpush.encrypt.Rijndael;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherPushImpl {
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String FCM_VERSION = "3.2.6";

	public static String getPushInfo() {
		return "fcm";
	}

	/**
	 * A null token is kept as an empty string; the encrypted copy is keyed by the constant joined
	 * with the package name, e.g. "XG_V2_FCM_APP_TOKEN,com.example.app", and commit writes
	 * synchronously.
	 */
	static void setToken(Context context, String token) {
		gcmToken = token;
		if (gcmToken == null) {
			gcmToken = "";
		}

		SharedPreferences preferences = getOtherPushSharedPreferences(context);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(TPUSH_FCM_TOKEN + "," + context.getPackageName(), Rijndael.encrypt(gcmToken));
			editor.commit();
		}
	}

	/**
	 * The stored token is cleared before init, so a failed init leaves no old token behind; on any
	 * throwable the memory token becomes null, which getToken treats like empty and reloads.
	 */
	public static void registerPush(Context context) {
		try {
			setToken(context, "");
			init(context);
		} catch (Throwable t) {
			Log.e("XG_fcm", "FCM Register error! " + t);
			gcmToken = null;
		}
	}

	/**
	 * Returns "" when the registered flag is off, null when no token is found or anything throws,
	 * otherwise the cached, stored or freshly fetched token.
	 */
	public static String getToken(Context context) {
		try {
			if (!isRegister(context)) {
				Log.i("XG_fcm", "FCM is not registered , can not get token!");
				return "";
			}
			if (!TextUtil.isEmpty(gcmToken)) {
				return gcmToken;
			} else {
				SharedPreferences preferences = getOtherPushSharedPreferences(context);
				if (preferences != null) {
					String token = preferences.getString(TPUSH_FCM_TOKEN + "," + context.getPackageName(), null);
					if (!TextUtil.isEmpty(token)) {
						// The decrypted value becomes the memory cache, so later calls skip the
						// preferences read.
						gcmToken = Rijndael.decrypt(token);
						if (!TextUtil.isEmpty(gcmToken))
							return gcmToken;
					}
				}

				List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
				if (firebaseApps.isEmpty()) {
					return null;
				}

				// app is assigned by init, from the default Firebase app it created or found.
				if (app == null) {
					return null;
				}
				// A null token from Firebase returns null here and stores nothing, so a later call
				// asks again.
				String projectToken = FirebaseInstanceId.getInstance(app).getToken();
				if (null == projectToken) {
					return null;
				}
				setToken(context, projectToken);

				Log.i("XG_fcm", "FCM Register Token is: " + projectToken);
			}
			return TextUtil.isEmpty(gcmToken) ? null : gcmToken;
		} catch (IllegalStateException e) {
			return null;
		} catch (Throwable throwable) {
			return null;
		}
	}

	/**
	 * Cached in isAvailable as -1 unknown, 0 missing, 1 present; only SERVICE_MISSING counts as
	 * unsupported, so any other result returns true.
	 */
	public static boolean checkDevice(Context context) {
		if (isAvailable == -1) {
			int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			if (res == ConnectionResult.SERVICE_MISSING) {
				Log.i("XG_fcm", "This device is not supported, No GooglePlayServices service");
				isAvailable = 0;
			} else {
				isAvailable = 1;
			}
		}

		return isAvailable == 1;
	}

	/**
	 * The preference commits run on a new thread, so this returns before they finish, and
	 * exceptions thrown inside run are not caught by this try.
	 */
	public static void unregisterPush(final Context context) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					setIsRegister(context, false);
					setToken(context, "");
				}
			}).start();
		} catch (Throwable throwable) {
			Log.e("XG_fcm", "FCM unregister error! " + throwable);
		}
	}

	private static final String SP_FILE = "xg.otherpush.xml";
	public static final String TPUSH_GCM_APP_ID = "XG_V2_GCM_APP_ID";
	public static final String TPUSH_FCM_TOKEN = "XG_V2_FCM_APP_TOKEN";
	public static final String TPUSH_FCM_ISREGISTER = "XG_V2_FCM_ISREGISTER";
	public static final String TPUSH_FCM_AUTHORIZED = "XG_V2_FCM_AUTHORIZED";
	private static String gcmSenderId = "";
	private static int isAvailable = -1;
	private static String gcmToken = "";
	/**
	 * Null means not yet read; isRegister loads it lazily from preferences.
	 */
	private static Boolean isGcmRegister = null;

	public static void setAppKey(Context context, String appKey) {

	}

	public static String getAppKey(Context context) {
		return "";
	}

	public static void setIsRegister(Context context, boolean isRegister) {
		if (null == context) {
			return;
		}

		// The preferences write is skipped when the cache already matches; the first call always
		// writes because the cache starts null.
		if (null == isGcmRegister || isGcmRegister.booleanValue() != isRegister) {
			isGcmRegister = Boolean.valueOf(isRegister);

			SharedPreferences preferences = getOtherPushSharedPreferences(context);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(TPUSH_FCM_ISREGISTER + "," + context.getPackageName(), isRegister ? 1 : 0);
				editor.commit();
			}
		}
	}

	public static boolean isRegister(Context context) {
		if (null == context) {
			return false;
		}
		if (null == isGcmRegister) {
			SharedPreferences preferences = getOtherPushSharedPreferences(context);
			if (preferences != null) {
				// Stored as int 1 or 0; a missing key reads as 0, meaning not registered.
				isGcmRegister = Boolean.valueOf(preferences.getInt(TPUSH_FCM_ISREGISTER + "," + context.getPackageName(), 0) != 0);
			}
		}
		return isGcmRegister.booleanValue();
	}

	static SharedPreferences getOtherPushSharedPreferences(Context context) {
		SharedPreferences preferences = null;
		// On API 11 and later the file is opened with MODE_MULTI_PROCESS so values written by
		// another process of the app are picked up, per the inline comment.
		if (Build.VERSION.SDK_INT >= 11) {
			preferences = context.getSharedPreferences(SP_FILE, Context.MODE_MULTI_PROCESS);//如果有开启进程则获取多进程的SP
		} else {
			preferences = context.getSharedPreferences(SP_FILE, 0);
		}
		return preferences;
	}

	static String authorizedEntity = "";

	/**
	 * Memory is updated at once but the encrypted write runs later on WorkerThread; unlike the
	 * token, this key is not suffixed with the package name.
	 */
	public static void setAuthorizedEntity(Context context, final String authorizedEntity) {
		if (null == context || null == authorizedEntity) {
			Log.e("XG_fcm", "");
			return;
		}
		OtherPushImpl.authorizedEntity = authorizedEntity;
		WorkerThread.getInstance().execute(new Runnable() {
			public void run() {
				getOtherPushSharedPreferences(context).edit().putString(TPUSH_FCM_AUTHORIZED, Rijndael.encrypt(authorizedEntity)).commit();
			}
		});
	}

	/**
	 * Checks memory, then decrypts the stored value; an empty result is logged and still returned.
	 */
	public static String getAuthorizedEntity(Context context) {
		if (!TextUtil.isEmpty(authorizedEntity)) {
			return authorizedEntity;
		}

		SharedPreferences preferences = getOtherPushSharedPreferences(context);
		if (preferences != null) {
			String stored = preferences.getString(TPUSH_FCM_AUTHORIZED, null);
			if (!TextUtil.isEmpty(stored)) {
				authorizedEntity = Rijndael.decrypt(stored);
			}
		}

		if (TextUtil.isEmpty(authorizedEntity)) {
			Log.e("XG_fcm", "FcmProjectId为空，未设置？");
		}

		return authorizedEntity;
	}

	private static FirebaseApp app;

	/**
	 * Options come from the asset map; the default app is reused if present, otherwise created,
	 * and the token is stored only when the app already existed and Firebase returns one.
	 */
	public static void init(Context context) {
		try {
			HashMap<String, String> hashMap = OtherPushImpl.resolve(context);
			if (null == context && hashMap.isEmpty()) {
				return;
			}
			Log.i("XG_fcm", "Fcm initing");
			FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
			builder.setApiKey(hashMap.get("ApiKey"));
			builder.setApplicationId(hashMap.get("ApplicationId"));
			builder.setDatabaseUrl(hashMap.get("DatabaseUrl"));
			builder.setGcmSenderId(hashMap.get("GcmSenderId"));
			FirebaseOptions options = builder.build();
			boolean isDefaultKey = false;
			List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
			Log.i("XG_fcm", "firebaseApps : " + firebaseApps);
			// initializeApp with these options uses the default app name. Creating a second
			// default app throws IllegalStateException, so it is only created when absent, and an
			// existing one is used.
			for (FirebaseApp firebaseApp : firebaseApps) {
				if (firebaseApp.getName().equals(FirebaseApp.DEFAULT_APP_NAME)) {
					isDefaultKey = true;
					app = firebaseApp;
				}
			}

			// Creating a new default app sets the registered flag right away, before any token
			// exists.
			if (!isDefaultKey) {//本地没有默认对象
				app = FirebaseApp.initializeApp(context, options);
				setIsRegister(context, true);
				Log.d("XG_fcm", "FirebaseAPP has been initialized");
			}
			// When getApps returned an empty list the call ends here, so a freshly created app
			// gets its token later through getToken.
			if (firebaseApps.isEmpty()) {
				return;
			}
			if (app != null) {
				String projectToken = FirebaseInstanceId.getInstance(app).getToken();
				if (projectToken != null) {
					Log.i("XG_fcm", "registerPush Token is: " + projectToken);
					setIsRegister(context, true);
					setToken(context, projectToken);
				}
			}
		} catch (IllegalStateException e) {
			Log.e("XG_fcm", "Fcm App initialized exception :" + e);
		} catch (Throwable throwable) {
			Log.e("XG_fcm", "Fcm init exception : " + throwable);
		}
	}

	/**
	 * Reads the Firebase settings from the google-services.json asset.
	 */
	protected static HashMap<String, String> resolve(Context context) {
		// The map stays empty when the asset is missing or unreadable; errors are logged, not
		// thrown.
		HashMap<String, String> hashMap = new HashMap<>();
		try {
			InputStream inputStream = context.getResources().getAssets().open("google-services.json");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			// ISO-8859-1 turns each byte into one char, so non-ASCII text in the JSON is not
			// decoded as UTF-8.
			hashMap = createHashMap(new String(baos.toByteArray(), "ISO-8859-1"));
			baos.close();
			inputStream.close();
		} catch (Throwable throwable) {
			Log.e("XG_fcm", "Fcm resolve exception : " + throwable);
		}
		return hashMap;
	}

	/**
	 * Produces ProjectId, ApiKey, ApplicationId, DatabaseUrl and GcmSenderId; init reads all of
	 * them except ProjectId, and an empty map makes the builder get nulls.
	 */
	private static HashMap<String, String> createHashMap(String fullParameters) {
		HashMap<String, String> hashMap = new HashMap<>();
		try {
			if (fullParameters != null) {
				JSONObject jsonObject = new JSONObject(fullParameters);
				JSONObject project_info = jsonObject.getJSONObject("project_info");
				JSONArray client = jsonObject.getJSONArray("client");
				// Only the first client and its first api_key are used. A missing field stops
				// parsing, leaving only the entries put so far; firebase_url is optional.
				JSONObject client_info = client.getJSONObject(0);
				JSONArray api_key_array = client_info.getJSONArray("api_key");
				JSONObject api_key = api_key_array.getJSONObject(0);

				hashMap.put("ProjectId", project_info.getString("project_id"));
				hashMap.put("ApiKey", api_key.getString("current_key"));
				hashMap.put("ApplicationId", client_info.getJSONObject("client_info").getString("mobilesdk_app_id"));
				// optString with a null fallback stores null when firebase_url is absent.
				hashMap.put("DatabaseUrl", project_info.optString("firebase_url", null));
				hashMap.put("GcmSenderId", project_info.getString("project_number"));
			}
		} catch (Throwable throwable) {
			Log.e("XG_fcm", "Fcm createHashMap exception: " + throwable);
		}
		return hashMap;
	}

}
