/*
 * Converts between pixels and dp and reads the height of the status bar.
 */
package com.tencent.android.tpush.inappmessage;

import android.content.Context;
import android.content.res.Resources;

public class SizeUtil {
    /**
     * Read once from the system resources when the class loads, so dp20 and dp50 ignore any later
     * density change or per-context override, whereas pxToDp reads the context it is given.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    /** 20dp and 50dp in pixels */
    public static int dp20 = (int) (20 * DENSITY + 0.5f);
    public static int dp50 = (int) (50 * DENSITY + 0.5f);

    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The status bar's height in pixels, 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
