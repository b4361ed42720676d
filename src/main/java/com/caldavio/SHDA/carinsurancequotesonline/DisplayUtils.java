package com.caldavio.SHDA.carinsurancequotesonline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A tablet's smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context) {

        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels of the screen held upright: its shorter side.
     */
    public static int getScreenWidth(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
