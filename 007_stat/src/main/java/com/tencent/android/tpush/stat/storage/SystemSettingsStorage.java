/*
 * Persists one string value under the key from getKey() in the Android system settings table
 * through the context's content resolver. hasPermission checks WRITE_SETTINGS, and the read and
 * write calls lock on the instance.
 */
package com.tencent.android.tpush.stat.storage;

import android.content.Context;
import android.provider.Settings;

import com.tencent.android.tpush.stat.common.StatUtils;

/**
 * 该类用于在系统设置中读写数据
 */
public class SystemSettingsStorage extends AbstractStorage {
    public SystemSettingsStorage(Context context) {
        super(context);
    }

    @Override
    protected boolean hasPermission() {
        return StatUtils.checkPermission(context, android.Manifest.permission.WRITE_SETTINGS);
    }

    @Override
    protected String readValue() {
        // The lock serializes reads and writes only within this instance, not across other
        // instances or processes.
        synchronized (this) {
            return Settings.System.getString(context.getContentResolver(), getKey());
        }
    }

    @Override
    protected void writeValue(String value) {
        synchronized (this) {
            Settings.System.putString(context.getContentResolver(), getKey(), value);
        }
    }
}
