/*
 * External-storage backend for the identifier: it keeps one "key,value" line in a file under the
 * external storage root. MidStorage first calls isAvailable, then readValue or writeValue with an
 * already encoded value. Both file operations synchronize on the instance and swallow
 * IOExceptions, so a failed read yields null and a failed write is silent.
 */
package com.tencent.android.talk.identity;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

class FileMidStorage extends MidStorage {
	
	FileMidStorage(Context context) {
		super(context);
	}

	/**
	 * Needs both the write permission and the "mounted" state; if either is missing, MidStorage
	 * skips reading and writing here.
	 */
	protected boolean isAvailable() {
		return DeviceInfo.checkPermission2(this.context,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				&& Environment.getExternalStorageState().equals("mounted");
	}

	protected String readValue() {
		synchronized (this) {
			String value = null;
			
			File file = new File(Environment.getExternalStorageDirectory(), getFileName());
			if (file!=null) {
				try {
					Iterator<String> infoIt = FileUtil.readLines(file).iterator();
	
					while (infoIt.hasNext()) {
						String info = infoIt.next();
	
						// Lines are split on every comma, so a line holding more than one comma
						// gives more than two parts and is skipped; Base64 output itself has no
						// commas.
						String keyValue[] = info.split(",");
						if ((keyValue.length == 2)
								&& (keyValue[0].equals(getKeyName()))) {
							value = keyValue[1];
							break;
						}
					}
				} catch (IOException e) {
				}
			}
			return value;			
		}
	}

	protected void writeValue(String toSave) {
		synchronized (this) {
			// Creates the storage directory under the same external root before the file is opened
			// for writing.
			FileUtil.makeDirs(Environment.getExternalStorageDirectory() + "/" + getDirName());
			
			FileWriter fw = null;
			BufferedWriter bw = null;
			File file = new File(Environment.getExternalStorageDirectory(), getFileName());
			if (file!=null) {
				try {
					// FileWriter truncates the file, so each write replaces earlier contents with
					// a single key line.
					fw = new FileWriter(file);
					bw = new BufferedWriter(fw);
					bw.write(getKeyName() + "," + toSave);
					bw.write("\n");
					bw.close();
				} catch (IOException e) {
				}
				finally
				{
					// Closing bw again after the close in the try does nothing; closing fw as well
					// covers the case where the BufferedWriter was never created.
					if (null!=bw)
					{
						try {
							bw.close();
						} catch (IOException e) {
						}
					}
					if (null!=fw){
						try {
							fw.close();
						} catch (IOException e) {
						}					
					}
				}
			}
		}
	}

}
