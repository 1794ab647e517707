/*
 * Builds Modbus RTU request frames (read holding registers 03, write single register 06, write
 * multiple registers 16) ending with the CRC-16 (polynomial 0xA001, initial 0xFFFF), low byte
 * first. It only builds frames; sending them and parsing replies is up to the caller.
 */
package com.ot.common.utils.modbus;

public class ModbusRtuMaster {

    private static final int READ_HOLDING_REGISTERS = 0x03;
    private static final int WRITE_SINGLE_REGISTER = 0x06;
    private static final int WRITE_MULTIPLE_REGISTERS = 0x10;

    private static final int MAX_READ_COUNT = 125;
    private static final int MAX_WRITE_COUNT = 123;

    /**
     * Function 03: reads count registers from start. Slave 1..247, start 0..0xFFFF, count 1..125,
     * and the block may not run past register 0xFFFF.
     */
    public byte[] readHoldingRegisters(int slave, int start, int count) throws ModbusError {
        checkSlave(slave, false);
        checkAddress(start);
        if (count < 1 || count > MAX_READ_COUNT) {
            throw new ModbusError("count out of range 1.." + MAX_READ_COUNT + ": " + count);
        }
        checkBlock(start, count);
        byte[] frame = new byte[8];
        frame[0] = (byte) slave;
        frame[1] = (byte) READ_HOLDING_REGISTERS;
        putWord(frame, 2, start);
        putWord(frame, 4, count);
        putCrc(frame, 6);
        return frame;
    }

    /**
     * Function 03 for a single register.
     */
    public byte[] readHoldingRegister(int slave, int address) throws ModbusError {
        return readHoldingRegisters(slave, address, 1);
    }

    /**
     * Function 06: writes value to one register. Slave 0..247 (0 is broadcast), address 0..0xFFFF,
     * value -0x8000..0xFFFF (sent as its low 16 bits).
     */
    public byte[] writeSingleRegister(int slave, int address, int value) throws ModbusError {
        checkSlave(slave, true);
        checkAddress(address);
        checkValue(value);
        byte[] frame = new byte[8];
        frame[0] = (byte) slave;
        frame[1] = (byte) WRITE_SINGLE_REGISTER;
        putWord(frame, 2, address);
        putWord(frame, 4, value);
        putCrc(frame, 6);
        return frame;
    }

    /**
     * Function 16: writes the first count values, one big-endian word each, from start. Slave
     * 0..247, start 0..0xFFFF, count 1..123, values holding at least count entries in
     * -0x8000..0xFFFF.
     */
    public byte[] writeHoldingRegisters(int slave, int start, int count, int[] values) throws ModbusError {
        checkSlave(slave, true);
        checkAddress(start);
        if (count < 1 || count > MAX_WRITE_COUNT) {
            throw new ModbusError("count out of range 1.." + MAX_WRITE_COUNT + ": " + count);
        }
        checkBlock(start, count);
        if (values == null) {
            throw new ModbusError("values is null");
        }
        if (values.length < count) {
            throw new ModbusError("values has " + values.length + " entries, " + count + " needed");
        }
        for (int i = 0; i < count; i++) {
            checkValue(values[i]);
        }
        int byteCount = count * 2;
        byte[] frame = new byte[9 + byteCount];
        frame[0] = (byte) slave;
        frame[1] = (byte) WRITE_MULTIPLE_REGISTERS;
        putWord(frame, 2, start);
        putWord(frame, 4, count);
        frame[6] = (byte) byteCount;
        for (int i = 0; i < count; i++) {
            putWord(frame, 7 + i * 2, values[i]);
        }
        putCrc(frame, 7 + byteCount);
        return frame;
    }

    /**
     * CRC-16/MODBUS of the first length bytes of data.
     */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    private static void putWord(byte[] frame, int offset, int value) {
        frame[offset] = (byte) ((value >> 8) & 0xFF);
        frame[offset + 1] = (byte) (value & 0xFF);
    }

    /**
     * Writes the CRC of frame[0..offset) at offset, low byte first.
     */
    private static void putCrc(byte[] frame, int offset) {
        int crc = crc16(frame, offset);
        frame[offset] = (byte) (crc & 0xFF);
        frame[offset + 1] = (byte) ((crc >> 8) & 0xFF);
    }

    private static void checkSlave(int slave, boolean allowBroadcast) throws ModbusError {
        int min = allowBroadcast ? 0 : 1;
        if (slave < min || slave > 247) {
            throw new ModbusError("slave out of range " + min + "..247: " + slave);
        }
    }

    private static void checkAddress(int address) throws ModbusError {
        if (address < 0 || address > 0xFFFF) {
            throw new ModbusError("address out of range 0..0xFFFF: " + address);
        }
    }

    private static void checkBlock(int start, int count) throws ModbusError {
        if (start + count - 1 > 0xFFFF) {
            throw new ModbusError("register block " + start + "+" + count + " passes 0xFFFF");
        }
    }

    private static void checkValue(int value) throws ModbusError {
        if (value < -0x8000 || value > 0xFFFF) {
            throw new ModbusError("register value out of 16-bit range: " + value);
        }
    }
}
