/*
 * Shared-preferences backend: stores the encoded identifier under the common key in the app's
 * default preferences. It reports itself as always available, so it is the one backend that works
 * without any permission.
 */
package com.tencent.android.talk.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceMidStorage extends MidStorage {

	public PreferenceMidStorage(Context context) {
		super(context);
	}

	protected String readValue() {
		synchronized (this) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this.context);
			return settings.getString(getKeyName(), null);
		}
	}

	protected void writeValue(String value) {
		synchronized (this) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this.context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(getKeyName(), value);
			// commit() writes synchronously, and its boolean result is ignored here.
			editor.commit();
		}
	}

	protected boolean isAvailable() {
		return true;
	}

}
