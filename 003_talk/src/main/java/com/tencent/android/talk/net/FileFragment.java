/*
 * Pairs a FileAccessI with the buffer one read filled and the number of bytes that read produced.
 */
package com.tencent.android.talk.net;

/**
 * The bytes FileAccessI read for one fragment; readLength is -1 at the end of the file.
 */
class FileFragment {
	final FileAccessI file;
	byte[] buffer;
	int readLength = -1;

	FileFragment(FileAccessI file) {
		this.file = file;
	}
}
