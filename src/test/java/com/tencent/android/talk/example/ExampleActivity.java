/*
 * Drives the SDK from an Android activity. onCreate starts the SDK, and each public method wraps
 * one IMCloudManager call, handing it a fresh Call that records the outcome. Every method returns
 * its Call at once, before the SDK answers, so a caller must poll ok until it turns non-null;
 * ExampleRun does exactly that between steps. The label given to each Call only feeds the printed
 * log lines.
 */
package com.tencent.android.talk.example;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.android.talk.IMCloudCallback;
import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.VoiceResult;

/**
 * The example app's screen: starts the SDK and makes the calls it is asked for, printing each
 * callback's result.
 */
public class ExampleActivity extends Activity {

    /** A callback that prints its result and remembers it. */
    public static class Call implements IMCloudCallback {
        /**
         * The label is used only as the prefix of the printed log line.
         */
        final String name;
        /**
         * Boxed so that null means no callback has arrived yet; it becomes true after onSuccess
         * and false after onFail. It is volatile so that a poller on another thread sees the
         * write.
         */
        public volatile Boolean ok;
        public volatile int code;
        public volatile Object result;

        public Call(String name) {
            this.name = name;
        }

        public void onSuccess(Object object, int code) {
            System.out.println("[example] " + name + " -> onSuccess");
            result = object;
            // ok is written last, after result. A reader that sees ok as non-null, through the
            // volatile read, therefore also sees result.
            ok = true;
        }

        public void onFail(Object object, int code, String errorMsg) {
            System.out.println("[example] " + name + " -> onFail code " + code + " " + errorMsg);
            result = object;
            // code is stored only on failure, because onSuccess ignores its code argument. After a
            // success it keeps its initial 0.
            this.code = code;
            ok = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IMCloudManager.start(this);
    }

    /**
     * Lets a caller start the SDK again after onCreate has started it. ExampleRun does this before
     * it waits for pushed messages.
     */
    public void start() {
        IMCloudManager.start(this);
    }

    public Call login(String user, String ticket) {
        Call c = new Call("login " + user);
        IMCloudManager.login(this, user, ticket, c);
        return c;
    }

    public Call logout(String ticket) {
        // The label is built from the id the SDK holds before unLogin runs.
        Call c = new Call("logout " + IMCloudManager.getLocalUseId(this));
        IMCloudManager.unLogin(this, ticket, c);
        return c;
    }

    public Call joinGroup(String group) {
        Call c = new Call("join " + group);
        IMCloudManager.addGroup(this, group, c);
        return c;
    }

    public Call sendText(String user, String text) {
        Call c = new Call("send to " + user + " '" + text + "'");
        IMCloudManager.sendMsgToUserId(this, user, text, c);
        return c;
    }

    public Call sendGroupText(String group, String text) {
        Call c = new Call("send to group " + group + " '" + text + "'");
        IMCloudManager.sendMsgToGroupId(this, group, text, c);
        return c;
    }

    public Call sendImage(String user, String path) {
        Call c = new Call("send image " + path + " to " + user);
        IMCloudManager.sendImageToUserId(this, user, path, c);
        return c;
    }

    public Call sendVoice(String user, VoiceResult voice) {
        // voice must be non-null, because its path is read for the label before the SDK call.
        Call c = new Call("send voice " + voice.fileAbsolutePath + " to " + user);
        IMCloudManager.sendVoiceToUserId(this, user, voice, c);
        return c;
    }
}
