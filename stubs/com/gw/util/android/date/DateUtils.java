/*
 * Stand-in for the utility library's DateUtils: a small working replacement written from its
 * callers. date2String formats a Date with a pattern, by default yyyy-MM-dd HH:mm:ss, in the
 * default time zone.
 */
package com.gw.util.android.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * Formats the date with the given SimpleDateFormat pattern; returns "" for a null date.
     */
    public static String date2String(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Formats the date as yyyy-MM-dd HH:mm:ss.
     */
    public static String date2String(Date date) {
        return date2String(date, DEFAULT_PATTERN);
    }
}
