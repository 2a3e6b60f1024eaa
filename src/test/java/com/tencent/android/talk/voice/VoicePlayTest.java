/*
 * Exercises the VoicePlayer lifecycle, reading its mediaPlayer and isPlaying fields directly. The
 * speaker setting chooses the route and the stream type. Starting a new voice releases the
 * previous player, and stop and completion both release it. A missing or unreadable file leaves no
 * player behind. voice() creates a temp file and registers media info for it so that
 * ShadowMediaPlayer can prepare it; VoiceAutoSwitchTest uses it too.
 */
package com.tencent.android.talk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tencent.android.talk.IMCloudManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayTest {

    static File voice() throws Exception {
        File f = File.createTempFile("voice", ".amr");
        // Registers a duration of 2000 ms and a preparation delay of 0 for this path. Without a
        // registration the shadow has no media data for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return f;
    }

    @Test
    public void playsOnTheChosenRouteUntilStoppedOrFinished() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        VoicePlayer player = VoicePlayer.getInstance(activity);
        File file = voice();

        player.playVoice(file.getPath());
        // Keeps the first player, because the next playVoice replaces the field.
        MediaPlayer playing = player.mediaPlayer;
        assertTrue(player.isPlaying);
        // With the default speaker setting, speakerphone is on and the stream is STREAM_RING.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_RING, shadowOf(playing).getTheAudioStreamType());
        // a new voice stops the one still playing
        player.playVoice(file.getPath());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        playing = player.mediaPlayer;
        player.stopPlayVoice();
        assertFalse(player.isPlaying);
        assertNull(player.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        // With the speaker off, speakerphone stays off and the stream becomes STREAM_VOICE_CALL.
        IMCloudManager.setSettingSpeaker(activity, false);
        player.playVoice(file.getPath());
        playing = player.mediaPlayer;
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(playing).getTheAudioStreamType());
        // Simulates the end of playback. Completion must clear isPlaying and release the player,
        // which reaches END.
        shadowOf(playing).invokeCompletionListener();
        assertFalse(player.isPlaying);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        // No file and no registered media info exist for this path.
        player.playVoice(file.getPath() + ".missing");
        assertNull(player.mediaPlayer);
        assertFalse(player.isPlaying);
        // a file the player cannot read leaves no player behind
        player.playVoice(File.createTempFile("unreadable", ".amr").getPath());
        // Unlike the missing case, this file exists, but it has no registered media info.
        assertNull(player.mediaPlayer);
        assertFalse(player.isPlaying);
    }
}
