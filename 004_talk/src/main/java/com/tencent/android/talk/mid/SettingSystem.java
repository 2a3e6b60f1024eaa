/*
 * Stores the mid in the system settings table under the storage key, and reports itself as type 1;
 * it can be used only when WRITE_SETTINGS permission is held.
 */
package com.tencent.android.talk.mid;

import android.content.Context;
import android.provider.Settings;

public class SettingSystem extends StorageInterface {

  public SettingSystem(Context context) {
    super(context);
  }

  @Override
  public int getType() {
    return 1;
  }

  @Override
  protected boolean checkPermission() {
    return StatUtil.checkPermission(context, "android.permission.WRITE_SETTINGS");
  }

  @Override
  protected String read() {
    String mid;
    synchronized (this) {
      // Settings.System.getString returns null when no entry exists under the key.
      mid = Settings.System.getString(context.getContentResolver(), getStorageKey());
    }
    return mid;
  }

  @Override
  protected void write(String mid) {
    synchronized (this) {
      Settings.System.putString(context.getContentResolver(), getStorageKey(), mid);
    }
  }
}
