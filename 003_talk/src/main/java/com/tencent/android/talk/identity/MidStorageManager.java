/*
 * Process-wide registry of three identifier backends, keyed 1 (system settings), 2 (external
 * storage file) and 4 (shared preferences). Reads try the backends in a given priority order and
 * return the first valid record. Writes go to every backend, so any one of them can restore the
 * value later.
 */
package com.tencent.android.talk.identity;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 存储措施:
 * Primary: Settings storage; 
 * Secondary: File in SDCARD; 
 * Tertiary: SharedPreferences
 */
class MidStorageManager {
	/**
	 * Filled once in the constructor and not changed afterwards.
	 */
	private Map<Integer, MidStorage> storages = null;

	private MidStorageManager(Context context) {

		this.storages = new HashMap<Integer, MidStorage>(3);
		this.storages.put(Integer.valueOf(1),
				new SettingsMidStorage(context));
		this.storages.put(Integer.valueOf(2),
				new FileMidStorage(context));
		this.storages.put(Integer.valueOf(4),
				new PreferenceMidStorage(context));
	}
	private static MidStorageManager instance = null;

	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	synchronized static MidStorageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MidStorageManager(context);
		}
		return instance;
	}

	MidInfo getMid() {
		// The order 1, 2, 4 prefers settings, then the file, then preferences.
		List<Integer> idList = new ArrayList<Integer>(Arrays.asList(new Integer[] {
				Integer.valueOf(1), Integer.valueOf(2),
				Integer.valueOf(4) }));
		return getMidByPriority(idList);
	}

	MidInfo getMidByPriority(List<Integer> storageIdList) {
		// size() is never negative, so a null list is the only case skipped here; null and empty
		// lists both end in an empty MidInfo.
		if (storageIdList != null && storageIdList.size() >= 0) {
			MidInfo exist = null;
			Iterator<Integer> iterator = storageIdList.iterator();
			while (iterator.hasNext()) {
				Integer t = iterator.next();
				// Ids with no registered backend give null and are passed over.
				MidStorage sobj = this.storages.get(t);

				if (sobj != null) {
					exist = sobj.loadMid();

					if (exist != null && exist.isValid()) {
						return exist;
					}
				}
			}
		}
		// Returns a fresh MidInfo rather than null, so MidHelper.getMid can read its mid field
		// directly.
		return new MidInfo();
	}

	void saveMid(MidInfo midInfo) {
		MidStorage mobj = null;

		// HashMap iteration order is unspecified, so backends are written in no fixed order; each
		// save checks its own availability.
		Iterator<Map.Entry<Integer, MidStorage>> iterator = this.storages.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, MidStorage> pairs = iterator.next();
			mobj = pairs.getValue();

			mobj.save(midInfo);
		}
	}
}
