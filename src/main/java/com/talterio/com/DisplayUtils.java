/*
 * Static helpers that read the display size from the context's resources.
 */
package com.talterio.com;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the display is wider than it is tall.
     */
    static boolean isWideScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A square display is not wide.
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * The display's width in pixels when it is held upright: its shorter side.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1920 by 1080 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
