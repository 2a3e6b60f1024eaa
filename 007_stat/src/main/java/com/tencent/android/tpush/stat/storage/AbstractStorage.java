/*
 * Template for one storage backend: a subclass supplies the permission check and the raw read and
 * write. read and write call hasPermission every time, so a permission lost later takes effect at
 * once.
 */
package com.tencent.android.tpush.stat.storage;

import android.content.Context;

/**
 * A string kept under the stat key in one store; reads and writes are skipped without the store's
 * permission.
 */
public abstract class AbstractStorage {
    /**
     * Every store uses this one key, which getKey returns.
     */
    private static final String KEY = "com.tencent.android.tpush.stat.storage";

    protected Context context;

    protected AbstractStorage(Context context) {
        this.context = context;
    }

    protected abstract boolean hasPermission();

    protected abstract String readValue();

    protected abstract void writeValue(String value);

    public String getKey() {
        return KEY;
    }

    /** The stored value, or null without the permission. */
    public String read() {
        return hasPermission() ? readValue() : null;
    }

    public void write(String value) {
        if (hasPermission()) {
            writeValue(value);
        }
    }
}
