/*
 * Stand-in for the utility library's ByteArrayUtils: a small working replacement written from its
 * callers. bytes2HexString renders bytes as upper-case hex pairs separated by single spaces.
 */
package com.gw.util.android.base;

public final class ByteArrayUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteArrayUtils() {
    }

    /**
     * Returns e.g. "AB CD 01" for {0xAB, 0xCD, 0x01}; "" for null or empty input.
     */
    public static String bytes2HexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
