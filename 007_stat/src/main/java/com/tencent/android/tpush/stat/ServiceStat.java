/*
 * Registers the activity lifecycle tracker on the app's Application. When getApplicationContext is
 * not an Application, nothing is registered and the tracker's getters keep their initial values.
 */
package com.tencent.android.tpush.stat;

import android.app.Application;
import android.content.Context;

import com.tencent.android.tpush.stat.lifecycle.MtaActivityLifeCycle;

/**
 * Starts the stat service for the app: from here on the app's activities are followed.
 */
public class ServiceStat {

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            MtaActivityLifeCycle.register((Application) app);
        }
    }
}
