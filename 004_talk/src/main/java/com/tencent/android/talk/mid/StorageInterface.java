/*
 * Adapts MidStorage's hooks (isAvailable, readValue, writeValue) to the abstract checkPermission,
 * read and write that each store implements. It also converts records between MidEntity and
 * MidInfo through their shared string form, so callers in this package work only with MidEntity.
 */
package com.tencent.android.talk.mid;

import android.content.Context;

import com.tencent.android.talk.identity.MidInfo;
import com.tencent.android.talk.identity.MidStorage;

/**
 * 004's form of identity.MidStorage: a store of the device id record, encoded by MidStorage.
 */
abstract class StorageInterface extends MidStorage {

	StorageInterface(Context context) {
		super(context);
	}

	/** 1 Settings.System, 2 a file on external storage, 4 SharedPreferences; lower is read first. */
	public abstract int getType();

	protected abstract boolean checkPermission();

	protected abstract String read();

	protected abstract void write(String value);

	@Override
	protected boolean isAvailable() {
		return checkPermission();
	}

	@Override
	protected String readValue() {
		return read();
	}

	@Override
	protected void writeValue(String value) {
		write(value);
	}

	String getStorageKey() {
		return getKeyName();
	}

	String getMidFilePath() {
		return getFileName();
	}

	String getMidDir() {
		return getDirName();
	}

	/**
	 * loadMid's MidInfo is turned into text and parsed as a MidEntity. The result is null when the
	 * store has no record.
	 */
	MidEntity readMidEntity() {
		MidInfo info = loadMid();
		return info == null ? null : MidEntity.parse(info.toString());
	}

	/**
	 * The reverse trip: the entity's text is parsed as a MidInfo and handed to MidStorage.save.
	 */
	void writeMidEntity(MidEntity entity) {
		save(MidInfo.parse(entity.toString()));
	}
}
