/*
 * Stand-in for Firebase's instance id, which no registry reached here serves: the token of this
 * install for an app's sender, made from the app's options and an id kept per install. Without a
 * sender id there is no token.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.security.MessageDigest;
import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    /** The id of this install, made once and kept. */
    private String installId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase.iid", 0);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).commit();
        }
        return id;
    }

    /**
     * Firebase fetches the token from its servers and may give null until one has arrived; this
     * stub derives it at once, the same for the same options and install.
     */
    public String getToken() {
        FirebaseOptions options = app.getOptions();
        if (options.getGcmSenderId() == null || options.getGcmSenderId().isEmpty()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (options.getGcmSenderId() + "/" + options.getApplicationId() + "/" + installId()).getBytes("UTF-8"));
            return installId().substring(0, 8) + ":" + Base64.encodeToString(digest,
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }
}
