/*
 * Runs as its own thread that polls the recorder until recording stops or the handler is gone; any
 * exception ends the loop and is logged.
 */
package com.tencent.android.talk.voice;

import android.os.Message;
import android.os.SystemClock;

import com.tencent.android.talk.log.Logger;

// Reports the scaled recording amplitude to the handler every 100 ms while recording.
class RecordingMonitor extends Thread
{
	final VoiceRecorder recorder;
	final int scale;
	
	RecordingMonitor(VoiceRecorder recorder, int scale)
	{
		this.recorder = recorder;
		this.scale = scale;
	}
	
	@Override
	public void run()
	{
		try
		{
			while(recorder.recording && recorder.handler != null)
			{
				Message msg = recorder.handler.obtainMessage();				
				// The amplitude is scaled by scale/32768; for example, 16384 with scale 10 gives
				// 163840 / 32768 = 5.
				int db = recorder.recorder.getMaxAmplitude()*scale/32768;
				msg.what = db;
				recorder.handler.sendMessage(msg);	
				SystemClock.sleep(100);
			}
		}
		catch (Exception e)
		{
			Logger.error(VoiceRecorder.TAG, e.toString());
		}
	}
}
