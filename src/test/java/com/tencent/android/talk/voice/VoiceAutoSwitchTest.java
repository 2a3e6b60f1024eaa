/*
 * Checks that with auto switch enabled, playing a voice registers a proximity listener that moves
 * audio on and off the speaker. A fake proximity sensor with a maximum range of 5 is added. A
 * reading of 5 keeps speakerphone on, 0 turns it off, and 5 turns it back on. Stopping playback
 * must unregister the listener.
 */
package com.tencent.android.talk.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.tencent.android.talk.IMCloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceAutoSwitchTest {

    @Test
    public void proximitySwitchesTheRouteWhilePlaying() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The maximum range sets the test's readings: 5 equals the range, and 0 lies below it.
        shadowOf(proximity).setMaximumRange(5f);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(proximity);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Enabled before playVoice, because playback itself is expected to register the listener.
        IMCloudManager.setEnableAutoSwitch(activity, true);

        VoicePlayer player = VoicePlayer.getInstance(activity);
        player.playVoice(VoicePlayTest.voice().getPath());
        assertTrue(audio.isSpeakerphoneOn());
        // Exactly one listener after one playVoice call.
        assertTrue(shadowSensors.getListeners().size() == 1);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
        assertTrue(audio.isSpeakerphoneOn());

        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
        assertFalse(audio.isSpeakerphoneOn());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
        assertTrue(audio.isSpeakerphoneOn());

        player.stopPlayVoice();
        // stopPlayVoice must remove the listener so that sensor events no longer change the route.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }
}
