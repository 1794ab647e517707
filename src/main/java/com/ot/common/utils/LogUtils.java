/*
 * Thin wrapper over android.util.Log for info messages.
 */
package com.ot.common.utils;

import android.util.Log;

public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg == null ? "null" : msg);
    }
}
