/*
 * Stores the mid as a single "key,mid" line in a file under the external storage directory, and
 * reports itself to StorageInterface as type 2. It can be used only when write-external-storage
 * permission is granted and the media is mounted.
 */
package com.tencent.android.talk.mid;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

class InternalStorage extends StorageInterface {

	InternalStorage(Context context) {
		super(context);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected boolean checkPermission() {
		// Both the permission and a mounted state are required; either one alone returns false.
		if (StatUtil.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
				&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} 
		return false;
	}

	@Override
	protected String read() {
		// Returns the second token of the first line with exactly two comma-separated tokens whose
		// first token is the storage key. It returns null when no line matches or the file can't
		// be read, because the IOException is swallowed.
		String mid = null;
		synchronized (this) {
			File f = new File(Environment.getExternalStorageDirectory(), getMidFilePath());
			if (f != null) {
				List<String> vals;
				try {
					vals = FileHelper.readEntireFileLines(f);
					for (String l : vals) {
						String[] tokens = l.split(",");
						if (2 == tokens.length) {
							if (tokens[0].equals(getStorageKey())) {
								mid = tokens[1];
								break;
							}
						}
					}
				} catch (IOException e) {
				}
			}
		}
		return mid;
	}

	@Override
	protected void write(String mid) {
		synchronized (this) {
			// Creates the directory first, because FileWriter can't create missing parent
			// directories.
			String dir = Environment.getExternalStorageDirectory() + "/" + getMidDir();
			FileHelper.createDir(dir);
			File f = new File(Environment.getExternalStorageDirectory(), getMidFilePath());
			if (f != null) {
				// FileWriter without append replaces the whole file, so it always holds one line;
				// an IOException is ignored, so a failed write goes unreported.
				try (FileWriter fos = new FileWriter(f); BufferedWriter bw = new BufferedWriter(fos)) {
					bw.write(new StringBuilder(String.valueOf(getStorageKey())).append(",").append(mid).toString());
					bw.write("\n");
				} catch (IOException e) {
				}
			}
		}

	}
}
