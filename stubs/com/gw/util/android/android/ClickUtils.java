/*
 * Stand-in for the utility library's ClickUtils: a small working replacement written from its
 * callers. isFastClick() tells whether it is called again less than 500 ms after the previous
 * call, timed with SystemClock.uptimeMillis() so a test clock can move it.
 */
package com.gw.util.android.android;

import android.os.SystemClock;

public final class ClickUtils {
    /**
     * Calls closer together than this many milliseconds count as one repeated tap.
     */
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;
    private static boolean clickedBefore;

    private ClickUtils() {
    }

    /**
     * Returns true when the previous call was less than 500 ms ago. Every call, fast or not,
     * becomes the new previous call. The first call, and a call whose clock reads earlier than the
     * previous one (a restarted clock), return false.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastClickTime;
        boolean fast = clickedBefore && elapsed >= 0 && elapsed < MIN_CLICK_INTERVAL;
        lastClickTime = now;
        clickedBefore = true;
        return fast;
    }
}
