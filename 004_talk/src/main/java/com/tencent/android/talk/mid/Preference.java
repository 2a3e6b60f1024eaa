/*
 * Keeps the device id record as one string in the app's default SharedPreferences, under the key
 * from getStorageKey. As type 4, UnifiedStorage reads it after the Settings.System and
 * external-file stores.
 */
package com.tencent.android.talk.mid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class Preference extends StorageInterface {

  public Preference(Context context) {
    super(context);
  }

  @Override
  public int getType() {
    return 4;
  }

  @Override
  protected String read() {
    String mid;
    synchronized (this) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      mid = sharedPreferences.getString(getStorageKey(), null);
    }
    return mid;
  }

  @Override
  protected void write(String mid) {
    synchronized (this) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(getStorageKey(), mid);
      // commit writes synchronously before returning, so a read that follows sees the new value;
      // the lock on this keeps one instance's read and write from interleaving.
      editor.commit();
    }
  }

  @Override
  protected boolean checkPermission() {
    // SharedPreferences needs no permission, so isAvailable is always true for this store.
    return true;
  }
}
