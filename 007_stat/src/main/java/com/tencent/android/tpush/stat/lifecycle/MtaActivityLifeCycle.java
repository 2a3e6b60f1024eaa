/*
 * Counts started activities to find when the app comes to the foreground, and remembers the
 * resumed activity as the top one. All state is static and shared by the whole process. register
 * installs the callbacks at most once, and before that the getters return 0 and null.
 */
package com.tencent.android.tpush.stat.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: which one is on top (resumed) and when the app last came to the
 * foreground. ServiceStat.init registers it.
 */
public class MtaActivityLifeCycle implements Application.ActivityLifecycleCallbacks {
    private static MtaActivityLifeCycle instance = null;
    /**
     * Weak, so the tracker never keeps a finished activity alive; get may return null once the
     * activity has been collected.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<Activity>(null);
    private static long appOnForegroundTime = 0;
    private static int startedActivities = 0;

    public static synchronized void register(Application app) {
        if (instance == null) {
            instance = new MtaActivityLifeCycle();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    /** When the app last came to the foreground, in ms. */
    public static long getAppOnForegroundTime() {
        return appOnForegroundTime;
    }

    public static Activity getCurrentTopActivity() {
        return topActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count. Starting A from 0 sets the time; starting B
        // (1→2) does not. After both stop, the next start sets the time again.
        if (startedActivities++ == 0) {
            appOnForegroundTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is still the top one, so a newer activity that
        // resumed first is not forgotten.
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<Activity>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when stops arrive for activities that
        // started before register.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
