/*
 * Stand-in for the utility library's ThreadUtils: a small working replacement written from its
 * callers. sleep(long) pauses the calling thread without throwing InterruptedException.
 */
package com.gw.util.android.base;

import android.os.SystemClock;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps for the given milliseconds. Uses SystemClock.sleep, which swallows interrupts (the
     * interrupt flag is restored afterwards) and, under a test clock, advances that clock instead
     * of blocking in real time.
     */
    public static void sleep(long millis) {
        if (millis > 0) {
            SystemClock.sleep(millis);
        }
    }
}
