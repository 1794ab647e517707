/*
 * Conversion between IEEE 754 single-precision floats and their four big-endian bytes. Decoding
 * returns the exact value of the float as a BigDecimal, so callers choose the rounding.
 */
package com.ot.common.utils.modbus;

import java.math.BigDecimal;

public class IEEE754Utils {

    /**
     * Decodes four big-endian bytes (for example 3E CC CC 00) into the float they encode and
     * returns its exact binary value (0.399993896484375 for that example). Only the first four
     * bytes are used; a null or shorter array, NaN or an infinity gives BigDecimal.ZERO.
     */
    public static BigDecimal bytesToSingle(byte[] b) {
        if (b == null || b.length < 4) {
            return BigDecimal.ZERO;
        }
        int bits = ((b[0] & 0xFF) << 24)
                | ((b[1] & 0xFF) << 16)
                | ((b[2] & 0xFF) << 8)
                | (b[3] & 0xFF);
        float f = Float.intBitsToFloat(bits);
        if (Float.isNaN(f) || Float.isInfinite(f)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal((double) f);
    }

    /**
     * Encodes a float as its four IEEE 754 bytes, most significant first (0.4f gives 3E CC CC CD).
     */
    public static byte[] singleToBytes(float f) {
        int bits = Float.floatToIntBits(f);
        return new byte[]{
                (byte) (bits >>> 24),
                (byte) (bits >>> 16),
                (byte) (bits >>> 8),
                (byte) bits
        };
    }
}
