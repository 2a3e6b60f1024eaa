/*
 * Gives mid code static names that forward unchanged to the inherited FileUtil helpers for reading
 * a file's lines and creating a directory.
 */
package com.tencent.android.talk.mid;

import com.tencent.android.talk.identity.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 004's names for identity.FileUtil.
 */
class FileHelper extends FileUtil {

	static List<String> readEntireFileLines(File file) throws IOException {
		return readLines(file);
	}

	static boolean createDir(String dir) {
		return makeDirs(dir);
	}
}
