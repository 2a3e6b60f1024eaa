/*
 * Returns true only when the app holds every permission in PERMISSIONS and its manifest declares
 * IMCloudService. The first missing item is logged and ends the check.
 */
package com.tencent.android.talk.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.IMCloudService;

/**
 * 检查应用的manifest是否声明了IM服务需要的权限和组件
 */
public class PermissionChecker {
	private static final String[] PERMISSIONS = { "android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE" };

	public static boolean check(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			for (String permission : PERMISSIONS) {
				// Checks by package name, so the answer is what the app itself holds, whatever
				// process calls this.
				if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					TLogger.e("PermissionChecker", "missing permission " + permission);
					return false;
				}
			}
			// Throws NameNotFoundException when the manifest lacks the service; the returned info
			// is not used.
			pm.getServiceInfo(new ComponentName(context, IMCloudService.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			TLogger.e("PermissionChecker", "IMCloudService is not declared");
			return false;
		}
	}
}
