/*
 * Stand-in for Firebase's FirebaseApp, which no registry reached here serves: the Firebase apps of
 * this process, by name; initializeApp creates the default one once.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<String, FirebaseApp>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context;
        this.name = name;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<FirebaseApp>(apps.values());
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (apps) {
            if (apps.containsKey(DEFAULT_APP_NAME)) {
                throw new IllegalStateException("FirebaseApp " + DEFAULT_APP_NAME + " already exists");
            }
            // Unlike Firebase, making the app starts none of its components here; only the entry
            // in the map is kept.
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), DEFAULT_APP_NAME, options);
            apps.put(DEFAULT_APP_NAME, app);
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return context;
    }
}
