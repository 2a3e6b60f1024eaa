/*
 * Stand-in for the TEG util library's alarm helper, which no registry serves.
 */
package com.tencent.teg.util;

import android.app.AlarmManager;
import android.content.Context;

public class UalarmManager {

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
