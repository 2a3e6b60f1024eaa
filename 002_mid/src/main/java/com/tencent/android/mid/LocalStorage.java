/*
 * Loads and saves string values under a key, with one pair of methods for each of three stores: a
 * comma-separated file on external storage, Settings.System and the default SharedPreferences. The
 * file pair needs the external-storage write permission and mounted media, and the Settings pair
 * needs the write-settings permission. When a check fails, loads return the caller's default and
 * saves do nothing. A file save rewrites the whole file from what was read plus the one new entry.
 * One instance per process holds the application context.
 */
package com.tencent.android.mid;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.tencent.android.mid.common.Util;
import com.tencent.android.talk.identity.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps values under a key in three stores: a file of "key,value" lines on external storage,
 * Settings.System and the default SharedPreferences. A store whose permission is missing is skipped;
 * a load gives the default when the store has no value.
 */
public class LocalStorage {
    /**
     * Relative to the external storage root; the file holds one "key,value" line per key.
     */
    private static final String FILE = "Android/.mid/device";
    private static LocalStorage instance = null;
    private final Context context;

    private LocalStorage(Context context) {
        this.context = context;
    }

    public static synchronized LocalStorage getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, because the singleton lives
            // as long as the process.
            instance = new LocalStorage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Checked before every file read and write. A missing permission or unmounted media makes the
     * file store behave as empty.
     */
    private boolean externalAvailable() {
        return Util.checkPermission2(context, "android.permission.WRITE_EXTERNAL_STORAGE")
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private File file() {
        return new File(Environment.getExternalStorageDirectory(), FILE);
    }

    /**
     * LinkedHashMap keeps the file's line order, so a rewrite keeps existing keys in place and
     * appends new keys at the end. A missing or unreadable file gives an empty map, not an
     * exception.
     */
    private synchronized Map<String, String> readFile() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            for (String line : FileUtil.readLines(file())) {
                int comma = line.indexOf(',');
                // Splits at the first comma, so a value may itself contain commas. A line with no
                // comma, or one that starts with a comma, is dropped. A repeated key keeps the
                // later line's value at the earlier line's position.
                if (comma > 0) {
                    values.put(line.substring(0, comma), line.substring(comma + 1));
                }
            }
        } catch (Exception e) {
        }
        return values;
    }

    public String loadFromInternalStorage(String key, String def) {
        if (!externalAvailable()) {
            return def;
        }
        String value = readFile().get(key);
        return value == null ? def : value;
    }

    /**
     * Uses the same monitor as readFile, so the read, merge and rewrite of one save never
     * interleave with another save in this process.
     */
    public synchronized void saveToInternalStorage(String key, String value) {
        if (!externalAvailable()) {
            return;
        }
        Map<String, String> values = readFile();
        values.put(key, value);
        try {
            // The result of makeDirs is not checked; if the directory cannot be made, the
            // FileWriter below throws and the catch logs it.
            FileUtil.makeDirs(file().getParent());
            // FileWriter truncates the file, so every entry read above has to be written back
            // here. Exceptions are logged and never reach the caller.
            FileWriter out = new FileWriter(file());
            try {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    out.write(e.getKey() + "," + e.getValue() + "\n");
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w("MID", "saveToInternalStorage", e);
        }
    }

    public String loadFromSettingsSystem(String key, String def) {
        // Reads are gated on WRITE_SETTINGS too, so without it this returns def even when the
        // setting holds a value.
        if (!Util.checkPermission2(context, "android.permission.WRITE_SETTINGS")) {
            return def;
        }
        String value = Settings.System.getString(context.getContentResolver(), key);
        return value == null ? def : value;
    }

    public void saveToSettingsSystem(String key, String value) {
        if (Util.checkPermission2(context, "android.permission.WRITE_SETTINGS")) {
            try {
                Settings.System.putString(context.getContentResolver(), key, value);
            } catch (Exception e) {
                Log.w("MID", "saveToSettingsSystem", e);
            }
        }
    }

    public String loadFromSharedPreference(String key, String def) {
        // No permission check; getString returns def when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    public void saveToSharedPreference(String key, String value) {
        // commit writes synchronously; its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
