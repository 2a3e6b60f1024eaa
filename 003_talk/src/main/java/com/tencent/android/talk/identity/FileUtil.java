/*
 * Small file helpers. readLines returns every line of a text file without its terminators and
 * closes the reader even when reading throws. makeDirs ensures a directory path exists.
 */
package com.tencent.android.talk.identity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	public static List<String> readLines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		// FileReader uses the platform default charset and throws when the file is missing.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	public static boolean makeDirs(String dir) {
		File file = new File(dir);
		// True when the directory already exists or was created; false when the path is a file or
		// creation failed.
		return file.isDirectory() || file.mkdirs();
	}
}
