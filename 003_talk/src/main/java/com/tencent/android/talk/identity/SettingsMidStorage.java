/*
 * System-settings backend: reads and writes the encoded identifier as a Settings.System string
 * under the shared key. It is usable only when WRITE_SETTINGS is granted to the package.
 */
package com.tencent.android.talk.identity;

import android.content.Context;
import android.provider.Settings;

public class SettingsMidStorage extends MidStorage {

	public SettingsMidStorage(Context context) {
		super(context);
	}

	protected boolean isAvailable() {
		return DeviceInfo.checkPermission2(this.context,
				"android.permission.WRITE_SETTINGS");
	}

	protected String readValue() {
		synchronized (this) {
			// Reads are gated by the same permission as writes, because MidStorage checks
			// isAvailable before either.
			return Settings.System.getString(this.context.getContentResolver(),
					getKeyName());
		}
	}

	protected void writeValue(String toSave) {
		synchronized (this) {
			Settings.System.putString(this.context.getContentResolver(),
					getKeyName(), toSave);
		}
	}

}
