/*
 * Tests of the Modbus RTU frame builder and the IEEE 754 float helpers. Expected frames are
 * spelled out byte by byte: slave address, function code, big-endian 16-bit words, then the CRC
 * with its low byte first. Range limits are probed by expecting ModbusError, and the float helpers
 * are checked for big-endian decoding and encoding and for falling back to zero.
 */
package com.ot.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;

import java.math.BigDecimal;

import org.junit.Test;

/** Frame, CRC and float rules the wired commands rest on; plain JUnit. */
public class ModbusTest {
    private final ModbusRtuMaster master = new ModbusRtuMaster();

    /**
     * Lets frames be written as unsigned literals; each int is narrowed to its low byte, so 0xC4
     * becomes the byte -60.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void framesCarryFunctionWordsAndCrcLowByteFirst() throws ModbusError {
        // A read of two registers from slave 1 at address 0 is eight bytes, ending with CRC bytes
        // 0xC4 then 0x0B.
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x02, 0xC4, 0x0B),
                master.readHoldingRegisters(1, 0, 2));
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, 0xC5, 0xCD),
                master.readHoldingRegisters(1, 0, 10));
        assertArrayEquals(bytes(0x11, 0x06, 0x00, 0x01, 0x00, 0x03, 0x9A, 0x9B),
                master.writeSingleRegister(0x11, 1, 3));
        // Writing two registers uses only the first two array values, so 0x7777 never appears; the
        // byte count 0x04 is two bytes per register.
        assertArrayEquals(bytes(0x11, 0x10, 0x00, 0x01, 0x00, 0x02, 0x04, 0x00, 0x0A, 0x01, 0x02, 0xC6, 0xF0),
                master.writeHoldingRegisters(0x11, 1, 2, new int[]{0x000A, 0x0102, 0x7777}));
        // -1 is sent as its 16-bit two's complement 0xFFFF, address 0xFFFF fits as well, and slave
        // 0 is accepted for a write.
        byte[] negative = master.writeSingleRegister(0, 0xFFFF, -1);
        assertEquals(0xFFFF, ((negative[2] & 0xFF) << 8) | (negative[3] & 0xFF));
        assertEquals(0xFFFF, ((negative[4] & 0xFF) << 8) | (negative[5] & 0xFF));
    }

    /**
     * Lets a lambda that throws the checked ModbusError be passed to rejected().
     */
    private interface Build {
        void run() throws ModbusError;
    }

    /**
     * Fails the test unless building the frame throws ModbusError; any other exception propagates
     * and fails it too.
     */
    private static void rejected(Build build) {
        try {
            build.run();
            fail("accepted");
        } catch (ModbusError expected) {
            // refused as it should be
        }
    }

    /**
     * Reads refuse slave 0 and 248, counts of 0 or 126, and ranges that run past address 0xFFFF.
     * Writes refuse values beyond 16 bits, values below -0x8000, 124 registers, arrays shorter
     * than the count, and null.
     */
    @Test
    public void outOfRangeRequestsAreRefused() throws ModbusError {
        rejected(() -> master.readHoldingRegisters(0, 0, 1));
        rejected(() -> master.readHoldingRegisters(248, 0, 1));
        rejected(() -> master.readHoldingRegisters(1, 0, 0));
        rejected(() -> master.readHoldingRegisters(1, 0, 126));
        rejected(() -> master.readHoldingRegisters(1, 0xFFFF, 2));
        rejected(() -> master.readHoldingRegister(1, 0x10000));
        rejected(() -> master.writeSingleRegister(1, 0, 0x10000));
        rejected(() -> master.writeSingleRegister(1, 0, -0x8001));
        rejected(() -> master.writeHoldingRegisters(1, 0, 124, new int[124]));
        rejected(() -> master.writeHoldingRegisters(1, 0, 2, new int[1]));
        rejected(() -> master.writeHoldingRegisters(1, 0, 1, null));
        rejected(() -> master.writeHoldingRegisters(1, 0, 1, new int[]{0x10000}));
        // The highest slave at the last address still gives an eight-byte frame.
        assertEquals(8, master.readHoldingRegisters(247, 0xFFFF, 1).length);
        // Nine bytes of header and CRC plus two per value, so 123 values make 255 bytes.
        assertEquals(9 + 2 * 123, master.writeHoldingRegisters(0, 0, 123, new int[123]).length);
    }

    /**
     * bytesToSingle returns the float's exact decimal value, so 0x3ECCCC00 reads as
     * 0.399993896484375, while encoding 0.4f gives 0x3ECCCCCD. NaN, infinity, a two-byte array and
     * null each decode to zero.
     */
    @Test
    public void floatsRoundTripBigEndian() {
        assertEquals(new BigDecimal("0.399993896484375"), IEEE754Utils.bytesToSingle(bytes(0x3E, 0xCC, 0xCC, 0x00)));
        assertArrayEquals(bytes(0x3E, 0xCC, 0xCC, 0xCD), IEEE754Utils.singleToBytes(0.4f));
        assertEquals(-12.5f, IEEE754Utils.bytesToSingle(IEEE754Utils.singleToBytes(-12.5f)).floatValue(), 0);
        assertEquals(BigDecimal.ZERO, IEEE754Utils.bytesToSingle(bytes(0x7F, 0xC0, 0, 0)));
        assertEquals(BigDecimal.ZERO, IEEE754Utils.bytesToSingle(bytes(0x7F, 0x80, 0, 0)));
        assertEquals(BigDecimal.ZERO, IEEE754Utils.bytesToSingle(bytes(0x3E, 0xCC)));
        assertEquals(BigDecimal.ZERO, IEEE754Utils.bytesToSingle(null));
    }
}
