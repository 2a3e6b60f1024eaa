/*
 * Shared SDK helpers. They cover component enabling, service start, and a reversible string coding
 * that runs TEA on 8-byte blocks with a fixed key and wraps the result in Base64. They also give a
 * receiver unregister that never throws and small checks on the app id and permissions.
 */
package com.tencent.android.talk.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.tencent.android.talk.IMCloudConfig;
import com.tencent.android.talk.IMCloudReceiver;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.IMCloudService;
import com.tencent.android.talk.service.PushServiceManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * SDK的公共工具
 */
public class Util {
	private static final String TAG = "Util";
	/* TEA的128位密钥，所有应用相同，加密结果也相同 */
	private static final int[] TEA_KEY = { 0x494d436c, 0x6f756454, 0x65614b65, 0x79214023 };
	/**
	 * Added to sum once per round; decryption starts sum at 32 times this value, with int
	 * arithmetic wrapping.
	 */
	private static final int TEA_DELTA = 0x9E3779B9;

	/**
	 * Protected so subclasses such as ConfigHelper inherit the static methods; the class has no
	 * instance state.
	 */
	protected Util() {
	}

	/**
	 * 确保SDK的服务和接收器处于可用状态
	 */
	public static void enableComponents(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			for (Class<?> c : new Class<?>[] { IMCloudService.class, IMCloudReceiver.class }) {
				ComponentName name = new ComponentName(context, c);
				// Only a component that is explicitly disabled is changed, and DONT_KILL_APP keeps
				// the running process alive.
				if (pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
		} catch (Throwable e) {
			TLogger.e(TAG, "enableComponents", e);
		}
	}

	public static void StartService(Context context) {
		PushServiceManager.startService(context);
	}

	/**
	 * TEA加密后Base64编码
	 */
	public static String getTeaString(Context context, String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] data = str.getBytes("UTF-8");
			// pad is always 1 to 8, and each pad byte holds the pad length. Example: 5 bytes get 3
			// bytes of value 3, and 8 bytes get a whole extra block of value 8, so the last byte
			// always gives the pad length.
			int pad = 8 - data.length % 8;
			ByteBuffer in = ByteBuffer.allocate(data.length + pad);
			in.put(data);
			for (int i = 0; i < pad; i++) {
				in.put((byte) pad);
			}
			// flip sets the limit to the padded length, so the loop reads two big-endian ints from
			// each 8-byte block.
			in.flip();
			ByteBuffer out = ByteBuffer.allocate(in.capacity());
			while (in.hasRemaining()) {
				int v0 = in.getInt(), v1 = in.getInt(), sum = 0;
				// 32 rounds per block; int overflow wraps, and >>> keeps the right shifts
				// unsigned.
				for (int i = 0; i < 32; i++) {
					sum += TEA_DELTA;
					v0 += ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + TEA_KEY[1]);
					v1 += ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + TEA_KEY[3]);
				}
				out.putInt(v0).putInt(v1);
			}
			// Example: a 5-byte string pads to one 8-byte block, which NO_WRAP encodes as 12
			// Base64 characters on one line.
			return Base64.encodeToString(out.array(), Base64.NO_WRAP);
		} catch (Exception e) {
			TLogger.e(TAG, "getTeaString", e);
			// On any exception the input is returned as it was.
			return str;
		}
	}

	/**
	 * getTeaString的逆运算；null返回null，无法解密时返回原字符串
	 */
	public static String deTeaString(Context context, String str) {
		if (str == null) {
			return null;
		}
		try {
			ByteBuffer in = ByteBuffer.wrap(Base64.decode(str, Base64.NO_WRAP));
			// Every getTeaString result decodes to whole 8-byte blocks, at least one. Any other
			// length is returned unchanged, and invalid Base64 throws into the catch.
			if (in.capacity() == 0 || in.capacity() % 8 != 0) {
				return str;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (in.hasRemaining()) {
				// Runs the rounds in reverse: sum starts where encryption ended, and v1 is undone
				// before v0.
				int v0 = in.getInt(), v1 = in.getInt(), sum = TEA_DELTA * 32;
				for (int i = 0; i < 32; i++) {
					v1 -= ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + TEA_KEY[3]);
					v0 -= ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + TEA_KEY[1]);
					sum -= TEA_DELTA;
				}
				out.write(ByteBuffer.allocate(8).putInt(v0).putInt(v1).array());
			}
			byte[] data = out.toByteArray();
			// The last byte gives the pad length; a value outside 1 to 8 makes the input come back
			// unchanged.
			int pad = data[data.length - 1];
			if (pad < 1 || pad > 8) {
				return str;
			}
			return new String(data, 0, data.length - pad, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; here that is logged instead.
			context.unregisterReceiver(receiver);
		} catch (Throwable e) {
			TLogger.e(TAG, "safeUnregisterReceiver", e);
		}
	}

	/**
	 * SDK的可用状态：0为可用；大于0为不可用(应用没有配置IM_APP_ID)
	 */
	public static int initGlobal(Context context) {
		// The app id comes from IMCloudConfig; any id of 0 or below gives 1.
		return IMCloudConfig.getAppId(context) > 0 ? 0 : 1;
	}

	/**
	 * The SDK takes no wake lock, so there is nothing to release.
	 */
	public static void stopWakeCpu() {
	}

	public static boolean hasPermission(Context context, String permission) {
		try {
			// Answers for the IPC caller during a binder call and for this app otherwise.
			return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Throwable e) {
			return false;
		}
	}

	public static boolean isNullOrEmptyString(String str) {
		return com.tencent.android.talk.service.util.Util.isNullOrEmptyString(str);
	}
}
