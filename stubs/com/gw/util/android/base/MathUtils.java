/*
 * Stand-in for the utility library's MathUtils: a small working replacement written from its
 * callers. getInteger joins a high and a low byte into an unsigned 16-bit value.
 */
package com.gw.util.android.base;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Returns ((high & 0xFF) << 8) | (low & 0xFF), so 0x01, 0xF4 gives 500 and 0xFF, 0xFF gives 65535.
     */
    public static int getInteger(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
}
