package com.RaldaRa.FaresKaram;

import android.content.Context;

/**
 * The track grid is laid out for a phone held upright: a window wider than that takes more
 * columns, each close to the reference width divided by the grid's span count.
 */
final class DisplayUtils {
    // * Width of the window that the grid's span count is meant for
    private static final int REFERENCE_WIDTH_DP = 360;

    private DisplayUtils() {
    }

    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }

    // * The reference width in pixels
    static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
