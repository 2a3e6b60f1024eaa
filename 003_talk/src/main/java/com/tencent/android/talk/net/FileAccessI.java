/*
 * Opens an existing file read-only and hands out chunks of it by absolute offset: readFragment
 * seeks and reads into a new buffer, getContent repackages that result as a Detail, and
 * getFileLength reports the size. All reads share one RandomAccessFile, so its file pointer is
 * shared state.
 */
package com.tencent.android.talk.net;

import com.tencent.android.talk.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class FileAccessI implements Serializable
{
	private static final long serialVersionUID     = -3059178270037077404L;

	private static final String TAG = "FileAccessI";
	
	RandomAccessFile  oSavedFile;
	long              nPos;

	public FileAccessI() throws IOException
	{
		this("", 0);
	}

	/**
	 * Throws FileNotFoundException before opening anything when the path does not exist; nPos is
	 * only the starting seek position, because every read seeks again.
	 */
	public FileAccessI(String sName, long nPos) throws IOException
	{
		File newfile = new File(sName);
		if (!newfile.exists())
		{
			throw new FileNotFoundException(sName);
		}

		oSavedFile  = new RandomAccessFile(newfile, "r");
		this.nPos   = nPos;
		oSavedFile.seek(nPos);
	}
	
	/**
	 * Synchronized because seek and read move the same file pointer; the buffer is always
	 * bufferSize long, and readLength says how many bytes are valid, which is -1 at end of file.
	 */
	public synchronized FileFragment readFragment(long pos, int bufferSize) {
		FileFragment fragment = new FileFragment(this);
		fragment.buffer = new byte[bufferSize];
		try {
			oSavedFile.seek(pos);
			fragment.readLength = oSavedFile.read(fragment.buffer);
		} catch (IOException e) {
			Logger.debug(TAG, "", e);
		} 
		
		return fragment;
	}
	
	public long getFileLength(){
		long len = 0L;
		try {
			len = oSavedFile.length();
		} catch (IOException e) {
			Logger.debug(TAG, "", e);
		}
		
		return len;
	}

	/**
	 * A fragment as UploadPic reads it: b holds length bytes, length is -1 at end of file.
	 */
	public static class Detail {
		public byte[] b;
		public int length;
	}

	public Detail getContent(long pos, int bufferSize) {
		FileFragment fragment = readFragment(pos, bufferSize);
		Detail detail = new Detail();
		detail.b = fragment.buffer;
		detail.length = fragment.readLength;
		return detail;
	}
}
