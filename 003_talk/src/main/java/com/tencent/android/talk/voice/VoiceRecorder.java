package com.tencent.android.talk.voice;

import android.Manifest;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.tencent.android.talk.VoiceResult;
import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Records microphone audio to an AMR file under the app's voice directory. getInstance keeps one
 * shared instance.
 */
public class VoiceRecorder
{
	final static String TAG = VoiceRecorder.class.getSimpleName();
	MediaRecorder recorder = null;
	private String filePath = null;
	private String fileName = null;
	private File recordFile = null;
	private long startTime;
	private File voiceDir;
	private String relativeDir;
	private Context context;
	private File storageRoot;
	private static VoiceRecorder instance = null;
	boolean recording;
	
	/**
	 * Returns the first instance created. Later calls ignore their handler and context arguments.
	 */
	public static VoiceRecorder getInstance(Handler h, Context ctx)
	{
		if (instance == null)
			instance = new VoiceRecorder(h, ctx);
		return instance;
	}
	
	public VoiceRecorder(Handler h, Context ctx)
	{
		recording = false;
		recorder = null;
		voiceDir = null;
		storageRoot = null;
		context = ctx;
		handler = h;
		initDirs();
	}

	Handler handler;

	/**
	 * Returns the absolute output path, or null when the permission check fails or throws.
	 * maxAmplitude is passed to the monitor as the scale for reported levels.
	 */
	public String startRecording(String name, int maxAmplitude)
	{
		recordFile = null;
		
		try
		{
			if(context != null && !ConfigHelper.hasPermission(context, Manifest.permission.RECORD_AUDIO))
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		
		try
		{
			// Any recorder left from an earlier call is released before a new one is made.
			if (recorder != null)
			{
				recorder.release();
				recorder = null;
			}

			recorder = new MediaRecorder();
			if (recorder == null)
			{
				Logger.error(TAG, "new recorder failed");
				return null;
			}

			// MediaRecorder requires this order: source, format, encoder, output file, then
			// prepare. Changing it throws IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);// 8000
			if (Build.VERSION.SDK_INT > 10)
			{
				recorder.setAudioEncodingBitRate(64);
			}
			else
			{
				recorder.setAudioEncodingBitRate(64);
			}
			// fileName must be set before getFilePath, which joins it to voiceDir.
			fileName = createFileName(name);
			filePath = getFilePath();
			recordFile = new File(filePath);
			if (recordFile != null)
			{
				recorder.setOutputFile(recordFile.getAbsolutePath());
			}
			recorder.prepare();
			// The monitor loop polls only while this flag is true.
			recording = true;
			recorder.start();
		}
		catch (IOException e)
		{
			Logger.error(TAG, "prepare() failed");
		}
		new RecordingMonitor(this, maxAmplitude).start();
		// stopAndGetResult measures the duration from here.
		startTime = new Date().getTime();
		if (recordFile != null)
		{
			Log.d(TAG, "start voice recording to file:" + recordFile.getAbsolutePath());
		}
		return recordFile == null ? null : recordFile.getAbsolutePath();
	}

	/**
	 * Stops and releases the recorder, then deletes the recorded file, so nothing is kept.
	 */
	public void stopRecording()
	{
		if (recorder != null)
		{
			try
			{
				recorder.stop();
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
	 * Returns null when no recorder is active. timeLen is -1 when the file is missing or empty;
	 * otherwise it is whole seconds.
	 */
	public VoiceResult stopAndGetResult()
	{
		if (recorder != null)
		{
			VoiceResult voiceResult = new VoiceResult();
			// Cleared before stop so the monitor thread stops polling the recorder.
			recording = false;
			recorder.stop();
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
					// The cast applies to the millisecond difference, then integer division
					// truncates: 4500 ms gives 4.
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

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		if (recorder != null)
		{
			recorder.release();
		}
	}

	/**
	 * voiceDir is only set when the context was non-null at construction.
	 */
	public String getFilePath()
	{
		return voiceDir.toString() + "/" + fileName;
	}

	private void initDirs()
	{
		if (context != null)
		{
			// relativeDir must be set before getVoiceDir, which appends "voice" to it.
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
		// Time.toString starts with a YYYYMMDDTHHMMSS stamp of 15 characters, so names for the
		// same id differ per second.
		return objectId + now.toString().substring(0, 15) + ".amr";
	}
	
	/**
	 * External storage is returned without being cached. Only the internal files fallback is
	 * stored in storageRoot.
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
		String dir = null;
		dir = relativeDir + "/" + "voice" +"/";

		File voicesDir = new File(getStorageRoot(context), dir);
		return voicesDir;
	}
}
