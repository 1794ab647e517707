/*
 * Stand-in for the utility library's DensityUtil: a small working replacement written from its
 * callers. sp2px converts scale-independent pixels to whole pixels with the display's
 * scaledDensity.
 */
package com.gw.util.android.android;

import android.content.Context;

public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * Converts sp to px, rounded to the nearest pixel: 13 sp at a scaledDensity of 2.0 gives 26.
     */
    @SuppressWarnings("deprecation")
    public static int sp2px(Context context, float spValue) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scaledDensity + 0.5f);
    }
}
