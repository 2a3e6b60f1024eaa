/*
 * Receives the SDK's pushed messages. It prints a one-line summary for each, chosen by the
 * message's subclass, and adds every message to a shared static queue so that a test can wait for
 * deliveries and count them.
 */
package com.tencent.android.talk.example;

import android.content.Context;

import com.tencent.android.talk.IMCloudBaseReceiver;
import com.tencent.android.talk.IMMessage;
import com.tencent.android.talk.ImageMessage;
import com.tencent.android.talk.VoiceMessage;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The example app's receiver (declared in the manifest for IM_PUSH_MESSAGE): prints each message.
 */
public class ExampleReceiver extends IMCloudBaseReceiver {
    /**
     * Static and unbounded, so messages stay queued across receiver instances until ExampleRun
     * polls them out.
     */
    public static final LinkedBlockingQueue<IMMessage> received = new LinkedBlockingQueue<IMMessage>();

    @Override
    public void onIMMessage(Context context, IMMessage msg) {
        // Plain messages print their content; image and voice messages replace it with their URL,
        // or their length and path.
        String what = msg.content;
        if (msg instanceof ImageMessage) {
            what = "image " + ((ImageMessage) msg).rawImageUrl;
        } else if (msg instanceof VoiceMessage) {
            what = "voice " + ((VoiceMessage) msg).voiceTime + "s " + ((VoiceMessage) msg).remoteVoicePath;
        }
        System.out.println("[example] received from " + msg.fromUser + " to " + msg.toUser + ": " + what);
        received.add(msg);
    }
}
