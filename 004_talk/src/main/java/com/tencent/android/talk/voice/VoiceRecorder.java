/*
 * Records microphone audio as mono 8 kHz AMR narrowband files in a voice folder under the app's
 * data path. The folder is on external storage, or in internal files when external storage is
 * absent. startRecording checks the record permission, builds a fresh MediaRecorder, names the
 * file from a tag and the current time, and starts a thread that posts scaled volume levels to the
 * supplied Handler. stopRecoding returns the take's length and path, while discardRecording
 * deletes the file. Both release the recorder and clear the flag that ends the polling thread.
 */
package com.tencent.android.talk.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import com.tencent.android.talk.VoiceResult;
import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.logging.TLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import android.Manifest;
import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.log.Logger;

public class VoiceRecorder {
	
	MediaRecorder recorder = null;
	static final String PREFIX = "voice";
	static final String EXTENSION = ".amr";
	/**
	 * Volatile because the amplitude thread reads it in its loop while the caller's thread clears
	 * it to stop that loop.
	 */
	private volatile boolean isRecording = false;

	private long startTime;
	private String voiceFilePath = null;
	private String voiceFileName = null;

	private File file;

	private File voicePath = null;
	private Context mContext;
	private String pathPrefix;
	private File storageDir = null;
	private Handler mHandler;
	
	final static String TAG = VoiceRecorder.class.getSimpleName();
	
	private static VoiceRecorder instanceVR = null;

	/**
	 * Returns the first instance created; the handler and context passed on later calls are
	 * ignored.
	 */
	public static VoiceRecorder getInstance(Handler handler, Context context) {
		if (instanceVR == null) {
			instanceVR = new VoiceRecorder(handler, context);
		}
		return instanceVR;
	}

	/**
	 * Directories are resolved and created here; with a null context this is skipped and voicePath
	 * stays null.
	 */
	public VoiceRecorder(Handler handler, Context context) {
		mContext = context;
		mHandler = handler;
		initVoiceDirs();
	}

	/**
	 * Returns the output file's absolute path. Returns null if RECORD_AUDIO is not granted, the
	 * check throws or prepare fails. A null context skips the check.
	 */
	public String startRecording(String strTag, final int maxVolumeLevel) {
		file = null;
		try{
			if (mContext != null && !Util.hasPermission(mContext, "android.permission.RECORD_AUDIO")){
				return null;
			}
		}catch(Exception ex){
			return null;
		}
		
		try {
			// A recorder left from an earlier take is released before a new one is built, so two
			// recorders never hold the microphone at once.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			recorder = new MediaRecorder();
			if (recorder == null) {
				TLogger.e_im(TAG, "new recorder failed");
				return null;
			}
			// MediaRecorder needs the audio source before the output format and the format before
			// the encoder; prepare must follow setOutputFile.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);

			if (Build.VERSION.SDK_INT > 10) {
				recorder.setAudioEncodingBitRate(64);
			} else {
				recorder.setAudioEncodingBitRate(64);
			}

			// The name is set first because getVoiceFilePath joins voicePath with the current
			// voiceFileName.
			voiceFileName = getVoiceFileName(strTag);
			voiceFilePath = getVoiceFilePath();

			file = new File(voiceFilePath);
			if (file != null) {
				recorder.setOutputFile(file.getAbsolutePath());
			}
			recorder.prepare();
			// Set before start so the polling thread launched below already sees the flag as true
			// when it checks its loop.
			isRecording = true;
			recorder.start();

		} catch (IOException e) {
			TLogger.e_im(TAG, "prepare() failed");
			recorder.release();
			recorder = null;
			return null;
		}

		// Reports the current amplitude, scaled to maxVolumeLevel, every 100 ms while recording
		new Thread() {
			@Override
			public void run() {
				try {
					while (isRecording && mHandler != null) {
						Message msg = mHandler.obtainMessage();
						// getMaxAmplitude gives the peak since the previous call, up to 32767, so
						// msg.what runs from 0 to just under maxVolumeLevel. For example, a peak
						// of 16384 with maxVolumeLevel 7 gives 16384*7/32768 = 3 after integer
						// division.
						msg.what = recorder.getMaxAmplitude() * maxVolumeLevel / 32768;
						mHandler.sendMessage(msg);
						SystemClock.sleep(100);
					}
				} catch (Exception e) {
					TLogger.e_im(TAG, e.toString());
				}
			}
		}.start();
		
		// stopRecoding measures the take's length from this timestamp, so the length counts from
		// just after start.
		startTime = (new Date()).getTime();

		if (file != null) {
			Log.d(TAG, "start voice recording to file:" + file.getAbsolutePath());
		}

		return file == null ? null :file.getAbsolutePath();
	}
		
	/**
	 * Stops the take and deletes its file without producing a result; when no recorder is held it
	 * does nothing, and isRecording is left as it was.
	 */
	public void discardRecording() {
		if (recorder != null) {
			try {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					// Stopped before any audio was written; the recorder is still released below.
					TLogger.e_im(TAG, "RuntimeException");
				}
				recorder.release();
				recorder = null;
				if (file != null && file.exists() && !file.isDirectory()) {
					file.delete();
				}
			} catch (IllegalStateException e) {
				TLogger.e_im(TAG, "IllegalStateException");
			} catch (RuntimeException e) {
				TLogger.e_im(TAG, "RuntimeException");
			}
			isRecording = false;
		}
	}

	/**
	 * Returns null when no recorder is held, and a result with timeLen -1 when the file is missing
	 * or empty. Otherwise it returns the length in whole seconds and the file path. isRecording is
	 * cleared first so the amplitude thread stops polling.
	 */
	public VoiceResult stopRecoding() {
		if (recorder != null) {
			VoiceResult vResult = new VoiceResult();
			isRecording = false;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Stopped before any audio was written: the file holds nothing usable.
				TLogger.e_im(TAG, "RuntimeException");
				if (file != null) {
					file.delete();
				}
			}
			recorder.release();
			recorder = null;
			if (file == null || !file.exists() || !file.isFile()) {
				vResult.timeLen = -1;
				return vResult;
			}
			if (file.length() == 0) {
				file.delete();
				vResult.timeLen = -1;
				return vResult;
			}
			// The millisecond difference is cast to int and then divided, dropping the remainder:
			// 4500 ms gives 4 seconds.
			int recTime = (int) ((new Date()).getTime() - startTime) / 1000;
			vResult.timeLen = recTime;
			vResult.fileAbsolutePath = getVoiceFilePath();
			return vResult;
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (recorder != null) {
			recorder.release();
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Built from the current voiceFileName, so after each startRecording it names the newest file.
	 */
	public String getVoiceFilePath() {
		String filePath = voicePath.toString() + "/" + voiceFileName;
		return filePath;
	}

	private void initVoiceDirs() {
		if (mContext != null){
			final String PACKAGE_NAME = mContext.getPackageName();
			pathPrefix = "/Android/data/" + PACKAGE_NAME + "/";
			voicePath = generateVoicePath(mContext);
			if (!voicePath.exists()) {
				voicePath.mkdirs();
			}
		}
	}

	/**
	 * The name is the tag, then the first 15 characters of Time.toString(), which give the date
	 * and time to the second, then .amr. Two takes with the same tag in the same second therefore
	 * share one name.
	 */
	private String getVoiceFileName(String strTag) {
		Time now = new Time();
		now.setToNow();
		return strTag + now.toString().substring(0, 15) + EXTENSION;
	}

	/**
	 * External storage is returned whenever its directory exists, without being stored, so the
	 * check runs again on each call; only the internal files directory is cached in storageDir.
	 */
	private File getStorageDir(Context context) {
		if (storageDir == null) {
			File tempDir = Environment.getExternalStorageDirectory();
			if (tempDir.exists()) {
				return tempDir;
			}
			storageDir = context.getFilesDir();
		}
		return storageDir;
	}
	
	private File generateVoicePath(Context context) {
		String path = null;
		// Produces pathPrefix plus voice under the storage root; pathPrefix must already be set,
		// which initVoiceDirs does just before calling this.
		path = pathPrefix + "/" + PREFIX + "/";
		return new File(getStorageDir(context), path);
	}
	private String filePath = null;
	private String fileName = null;
	private File recordFile = null;
	private File voiceDir;
	private String relativeDir;
	private Context context;
	private File storageRoot;
	private static VoiceRecorder instance = null;
	boolean recording;

	Handler handler;

	/**
	 * Same steps as discardRecording, but over recordFile and the recording flag: the take is
	 * stopped, the recorder released and the file deleted.
	 */
	public void stopRecording()
	{
		if (recorder != null)
		{
			try
			{
				try
				{
					recorder.stop();
				}
				catch (RuntimeException e)
				{
					// Stopped before any audio was written; the recorder is still released below.
					Logger.error(TAG, "RuntimeException");
				}
				recorder.release();
				recorder = null;
				if (recordFile != null && recordFile.exists() && !recordFile.isDirectory())
				{
					recordFile.delete();
				}
			}
			catch (IllegalStateException e)
			{
				Logger.error(TAG, "IllegalStateException");
			}
			catch (RuntimeException e)
			{
				Logger.error(TAG, "RuntimeException");
			}
			recording = false;
		}
	}

	/**
	 * Mirrors stopRecoding over recordFile and getFilePath. It returns null with no recorder,
	 * timeLen -1 for a missing or empty file, and otherwise whole seconds since startTime.
	 */
	public VoiceResult stopAndGetResult()
	{
		if (recorder != null)
		{
			VoiceResult voiceResult = new VoiceResult();
			recording = false;
			try
			{
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				// Stopped before any audio was written: the file holds nothing usable.
				Logger.error(TAG, "RuntimeException");
				if (recordFile != null)
				{
					recordFile.delete();
				}
			}
			recorder.release();
			recorder = null;

			if (recordFile != null && recordFile.exists() && recordFile.isFile())
			{
				if (recordFile.length() == 0)
				{
					recordFile.delete();
					voiceResult.timeLen = -1;
					return voiceResult;
				}
				else
				{
					long endTime = new Date().getTime();
					int timeLen = (int) (endTime - startTime) / 1000;
					voiceResult.timeLen = timeLen;
					voiceResult.fileAbsolutePath = getFilePath();
					return voiceResult;
				}
			}

			voiceResult.timeLen = -1;
			return voiceResult;
		}
		return null;
	}

	public String getFilePath()
	{
		return voiceDir.toString() + "/" + fileName;
	}

	/**
	 * Mirrors initVoiceDirs, but sets relativeDir and voiceDir from the context field; with a null
	 * context neither is set.
	 */
	private void initDirs()
	{
		if (context != null)
		{
			relativeDir = "/Android/data/"+context.getPackageName()+"/";
			voiceDir = getVoiceDir(context);
			if (!voiceDir.exists())
			{
				voiceDir.mkdirs();
			}
		}
	}

	private String createFileName(String objectId)
	{
		final Time now = new Time();
		now.setToNow();
		return objectId + now.toString().substring(0, 15) + ".amr";
	}
	
	/**
	 * Same rule as getStorageDir: external storage is returned uncached when present, and only the
	 * internal files directory is cached in storageRoot.
	 */
	private File getStorageRoot(Context context)
	{
		if (storageRoot == null)
		{
			File sdcardDir = Environment.getExternalStorageDirectory();
			if (sdcardDir.exists())
			{
				return sdcardDir;
			}
			else
			{
				storageRoot = context.getFilesDir();
			}
		}
		return storageRoot;
	}
	
	private File getVoiceDir(Context context)
	{
		String dir = relativeDir + "/" + "voice" +"/";

		File voicesDir = new File(getStorageRoot(context), dir);
		return voicesDir;
	}
}
