package com.ralronia.alkahefeslam1;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True on screens whose smallest width is at least 600dp. */
    static boolean useAdaptiveColumns(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels as held upright: the smaller of its two sides. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080x1920 screen gives 1080 in portrait and in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
