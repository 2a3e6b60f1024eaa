/*
 * Holds one process-wide set of the device id stores, keyed by getType. A read returns the first
 * valid record in ascending type order, and a write goes to every store. A store that throws is
 * logged and skipped, so one broken store never blocks the rest.
 */
package com.tencent.android.talk.mid;

import android.content.Context;
import android.util.Log;

import java.util.TreeMap;

/**
 * The three stores of the device id record, read in the order of their types.
 */
class UnifiedStorage {
	private static UnifiedStorage instance = null;
	/**
	 * A TreeMap iterates in ascending key order, which gives the read order 1, 2, 4. Two stores
	 * with the same type would replace each other.
	 */
	private final TreeMap<Integer, StorageInterface> storages = new TreeMap<Integer, StorageInterface>();

	private UnifiedStorage(Context context) {
		for (StorageInterface s : new StorageInterface[] { new SettingSystem(context), new InternalStorage(context),
				new Preference(context) }) {
			storages.put(s.getType(), s);
		}
	}

	static synchronized UnifiedStorage getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold on to a short-lived
			// Activity.
			instance = new UnifiedStorage(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The first valid record; an empty one (mid "0") when no store has one.
	 */
	MidEntity readMidEntity() {
		for (StorageInterface s : storages.values()) {
			try {
				MidEntity m = s.readMidEntity();
				if (m != null && m.isMidValid()) {
					return m;
				}
			} catch (Exception e) {
				Log.w("MID", "read store " + s.getType(), e);
			}
		}
		return new MidEntity();
	}

	void writeMidEntity(MidEntity entity) {
		// Every store is written, including ones that held no record, so all of them agree after a
		// save.
		for (StorageInterface s : storages.values()) {
			try {
				s.writeMidEntity(entity);
			} catch (Exception e) {
				Log.w("MID", "write store " + s.getType(), e);
			}
		}
	}
}
