/*
 * Plays recorded voice files through MediaPlayer, one at a time, sending the sound to the
 * loudspeaker or the earpiece. playVoice first stops any earlier playback. It then picks the
 * stream and speakerphone state from the speaker setting and registers a proximity listener when
 * the sensor exists and auto switching is enabled, before preparing and starting the file.
 * Completion, an explicit stopPlayVoice or a failed prepare releases the player and removes the
 * listener. While a voice plays, the listener turns speakerphone on or off as the phone leaves or
 * nears the ear.
 */
package com.tencent.android.talk.voice;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.logging.TLogger;

import java.io.File;

public class VoicePlayer{

	Activity m_activity;

	MediaPlayer mediaPlayer = null;

	public boolean isPlaying = false;

	private SensorManager mSensorManager;
	private SensorEventListener mSensorListener;
	private Sensor mProximitySensor;
	/**
	 * Set once in the constructor; register and unregister are reached only when it is true,
	 * because the sensor fields are filled only by a successful initDistanceSensor.
	 */
	private boolean isSupportProximitySensor = false;
	
	private static final String TAG = VoicePlayer.class.getSimpleName();
	
	private static VoicePlayer instanceVP = null;
	
	/**
	 * Keeps the first instance created; the activity passed on later calls is ignored, so the
	 * player stays bound to the first activity it was given.
	 */
	public static VoicePlayer getInstance(Activity activity) {
		if (instanceVP == null) {
			instanceVP = new VoicePlayer(activity);
		}
		return instanceVP;
	}

	public VoicePlayer(Activity activity) {
		m_activity = activity;
		if (m_activity != null) {
			audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
			if (IMCloudManager.getEnableAutoSwitch(activity.getApplicationContext()))
				isSupportProximitySensor = initDistanceSensor();
		}
	}

	/**
	 * With no player held it only clears isPlaying. The unregister test is the same one playVoice
	 * uses before register, so the listener is removed under the condition it was added.
	 */
	public void stopPlayVoice() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			if (isSupportProximitySensor && IMCloudManager.getEnableAutoSwitch(m_activity)) {
				unregister();
			}
			mediaPlayer = null;
			if (audioManager!=null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
			TLogger.d_im(TAG, "stopPlayVoice");
		}
		isPlaying = false;
	}

	AudioManager audioManager;

	public void playVoice(final String filePath) {
		if (!(new File(filePath)).exists()) {
			TLogger.d_im(TAG, filePath+ " exists");
			return;
		}
		// A voice still playing is stopped and released first.
		stopPlayVoice();
		mediaPlayer = new MediaPlayer();

		if (mediaPlayer == null) {
			TLogger.e_im(TAG, "mediaPlayer == null");
			return;
		}
		// Speaker on gives the ring stream with speakerphone on; otherwise the voice-call stream
		// plays with speakerphone off. The stream type is set here because MediaPlayer takes it
		// only before prepare.
		if (IMCloudManager.getSettingSpeakerOn(m_activity)) {
			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			if (audioManager!=null){
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		// Registered before prepare so the listener can switch output for the whole playback; the
		// catch below removes it again if the file cannot be played.
		if (isSupportProximitySensor && IMCloudManager.getEnableAutoSwitch(m_activity)) {
			register();
		}
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			// At the end of the file the player is released through stopPlayVoice, which also
			// clears isPlaying, unregisters the sensor and restores the normal audio mode.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					TLogger.d(TAG, "onCompletion");
					stopPlayVoice();
				}
			});
			mediaPlayer.start();

			isPlaying = true;

		} catch (Exception e) {
			e.printStackTrace();
			// The file could not be played: the player and the proximity listener are released,
			// and isPlaying stays false.
			mediaPlayer.release();
			mediaPlayer = null;
			if (isSupportProximitySensor && IMCloudManager.getEnableAutoSwitch(m_activity)) {
				unregister();
			}
		}
	}

	/**
	 * Returns true only when both the sensor service and a proximity sensor exist; the listener is
	 * only built here, and register attaches it later for each playback.
	 */
	private boolean initDistanceSensor() {
		try {
			mSensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager == null) {
				TLogger.e_im(TAG, "mSensorManager == null");
				return false;
			}
			mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (mProximitySensor == null) {
				TLogger.e_im(TAG, "mProximitySensor == null");
				return false;
			}
			mSensorListener = new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}

				// Switches between speaker and earpiece depending on the proximity reading
				@Override
				public void onSensorChanged(SensorEvent event) {
					int sensorType = event.sensor.getType();
					if (sensorType != Sensor.TYPE_PROXIMITY) {
						return;
					}
					float distance = event.values[0];
					// A reading at or above the sensor's maximum range means nothing is near, so
					// speakerphone turns on. A reading below it, for example 0 on a sensor whose
					// maximum is 5, means the phone is at the ear, so speakerphone turns off. Each
					// branch acts only when the state would change.
					if (audioManager!= null && !audioManager.isSpeakerphoneOn() && distance >= mProximitySensor.getMaximumRange()) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setSpeakerphoneOn(true);
					} else if (distance < mProximitySensor.getMaximumRange()) {
						if (audioManager!= null && audioManager.isSpeakerphoneOn()){
							audioManager.setSpeakerphoneOn(false);
							audioManager.setMode(AudioManager.MODE_NORMAL);
						}
					}
				}
			};
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private void register() {
		mSensorManager.registerListener(mSensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregister() {
		mSensorManager.unregisterListener(mSensorListener);
	}
}
