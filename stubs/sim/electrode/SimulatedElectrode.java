/*
 * Simulated electrode for runs without hardware: a Modbus RTU slave (address 1 by default) that is
 * plugged in behind a USB-serial device and answered through the WCHUARTManager stand-in. It keeps
 * a table of 65536 16-bit holding registers that a run fills (plain values, word-swapped floats,
 * byte-swapped text, the six-byte address) and answers function 03 (read holding registers), 06
 * (write single register) and 16 (write multiple registers) from it, with Modbus CRC-16. Writes
 * are kept, so a later read returns them. Frames for another slave address or with a bad CRC get
 * no reply, unknown functions get an exception reply. Every request frame received is recorded,
 * with the last value written to each register, and it can be told to stay silent.
 */
package sim.electrode;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedElectrode {
    /**
     * USB ids of the CH343 bridge the electrode sits behind.
     */
    public static final int VENDOR_ID = 6790;
    public static final int PRODUCT_ID = 21971;
    public static final int DEFAULT_SLAVE_ADDRESS = 1;
    public static final int REGISTER_COUNT = 65536;

    /**
     * Start register of the three-register address block that identification reads first.
     */
    public static final int ADDRESS_REGISTER = 0x00AB;

    private static final int FUNCTION_READ_HOLDING = 0x03;
    private static final int FUNCTION_WRITE_SINGLE = 0x06;
    private static final int FUNCTION_WRITE_MULTIPLE = 0x10;

    /**
     * Electrodes plugged in, by USB device name.
     */
    private static final Map<String, SimulatedElectrode> PLUGGED = new ConcurrentHashMap<>();

    private final int slaveAddress;
    private final int[] registers = new int[REGISTER_COUNT];
    private final List<byte[]> receivedFrames = new ArrayList<>();
    private final Map<Integer, Integer> lastWritten = new LinkedHashMap<>();
    private boolean silent;
    private long responseDelayMillis;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private int garbledFrameCount;
    private String deviceName;

    /**
     * An electrode answering at slave address 1, all registers 0, expecting 9600 baud 8N1.
     */
    public SimulatedElectrode() {
        this(DEFAULT_SLAVE_ADDRESS);
    }

    public SimulatedElectrode(int slaveAddress) {
        if (slaveAddress < 1 || slaveAddress > 247) {
            throw new IllegalArgumentException("slave address must be 1..247: " + slaveAddress);
        }
        this.slaveAddress = slaveAddress;
    }

    // ---- plugging in ----

    /**
     * Builds a UsbDevice with the CH343's vendor and product ids under the given device name (for
     * example "/dev/bus/usb/001/002"). The caller still has to add it to the UsbManager.
     */
    public static UsbDevice newUsbDevice(String deviceName) {
        return new UsbDevice.Builder(deviceName, VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_COMM, 0, 0,
                "WCH", "USB Serial", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * Plugs this electrode in behind the device, replacing any electrode already there. An
     * electrode sits behind one device at a time.
     */
    public void attachTo(UsbDevice device) {
        attachTo(device.getDeviceName());
    }

    public synchronized void attachTo(String usbDeviceName) {
        detach();
        deviceName = usbDeviceName;
        PLUGGED.put(usbDeviceName, this);
    }

    /**
     * Unplugs this electrode; writes to its device then reach nothing.
     */
    public synchronized void detach() {
        if (deviceName != null) {
            PLUGGED.remove(deviceName, this);
            deviceName = null;
        }
    }

    /**
     * The electrode plugged in behind the device, or null.
     */
    public static SimulatedElectrode at(UsbDevice device) {
        return device == null ? null : at(device.getDeviceName());
    }

    public static SimulatedElectrode at(String usbDeviceName) {
        return usbDeviceName == null ? null : PLUGGED.get(usbDeviceName);
    }

    /**
     * Unplugs every electrode (for cleaning up between runs).
     */
    public static void detachAll() {
        for (SimulatedElectrode electrode : new ArrayList<>(PLUGGED.values())) {
            electrode.detach();
        }
        PLUGGED.clear();
    }

    // ---- register table ----

    public int getSlaveAddress() {
        return slaveAddress;
    }

    /**
     * Stores the low 16 bits of value in the register.
     */
    public synchronized void setRegister(int addr, int value) {
        checkRange(addr, 1);
        registers[addr] = value & 0xFFFF;
    }

    /**
     * The register's value, 0..65535.
     */
    public synchronized int getRegister(int addr) {
        checkRange(addr, 1);
        return registers[addr];
    }

    /**
     * Stores an IEEE-754 float word-swapped: register addr gets the low 16 bits of the bits and
     * register addr+1 the high 16 bits. Read back as bytes [addr+1 hi, addr+1 lo, addr hi, addr lo].
     */
    public synchronized void setFloat(int addr, float value) {
        checkRange(addr, 2);
        int bits = Float.floatToIntBits(value);
        registers[addr] = bits & 0xFFFF;
        registers[addr + 1] = (bits >>> 16) & 0xFFFF;
    }

    /**
     * The float stored at addr/addr+1 in the layout of setFloat.
     */
    public synchronized float getFloat(int addr) {
        checkRange(addr, 2);
        return Float.intBitsToFloat((registers[addr + 1] << 16) | registers[addr]);
    }

    /**
     * Stores text two 8-bit characters per register from addr on: the first character of each pair
     * in the low byte and the second in the high byte ("AB" gives 0x4241). An odd last character
     * gets a zero high byte. Uses (length + 1) / 2 registers and leaves the following ones alone.
     */
    public synchronized void setText(int addr, String text) {
        int count = (text.length() + 1) / 2;
        checkRange(addr, count);
        for (int k = 0; k < count; k++) {
            int low = text.charAt(2 * k) & 0xFF;
            int high = 2 * k + 1 < text.length() ? text.charAt(2 * k + 1) & 0xFF : 0;
            registers[addr + k] = (high << 8) | low;
        }
    }

    /**
     * Stores a six-byte address in registers 0x00AB-0x00AD so that the identification read of those
     * three registers yields the bytes in the given order: 0x00AD holds bytes 0-1, 0x00AC bytes 2-3,
     * 0x00AB bytes 4-5 (each high byte first).
     */
    public synchronized void setAddress(byte[] address) {
        if (address == null || address.length != 6) {
            throw new IllegalArgumentException("address must have 6 bytes");
        }
        registers[ADDRESS_REGISTER + 2] = ((address[0] & 0xFF) << 8) | (address[1] & 0xFF);
        registers[ADDRESS_REGISTER + 1] = ((address[2] & 0xFF) << 8) | (address[3] & 0xFF);
        registers[ADDRESS_REGISTER] = ((address[4] & 0xFF) << 8) | (address[5] & 0xFF);
    }

    // ---- behaviour ----

    /**
     * While silent, frames are still recorded but never answered (for timeout checks).
     */
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    public synchronized boolean isSilent() {
        return silent;
    }

    /**
     * Delay before a reply reaches the driver's reader thread, in SystemClock uptime milliseconds
     * (0 by default: delivered as soon as the reader thread gets to it).
     */
    public synchronized void setResponseDelay(long millis) {
        this.responseDelayMillis = Math.max(0, millis);
    }

    public synchronized long getResponseDelay() {
        return responseDelayMillis;
    }

    /**
     * Line format the electrode listens with (default 9600, 8, 1, 0 = no parity). Frames sent with
     * another format arrive garbled: not recorded, not answered, only counted.
     */
    public synchronized void setLineSettings(int baudRate, int dataBits, int stopBits, int parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public synchronized int getGarbledFrameCount() {
        return garbledFrameCount;
    }

    // ---- what it saw ----

    /**
     * Copies of every request frame received, in order (including those for other addresses, with
     * a bad CRC or received while silent).
     */
    public synchronized List<byte[]> getReceivedFrames() {
        List<byte[]> copy = new ArrayList<>(receivedFrames.size());
        for (byte[] frame : receivedFrames) {
            copy.add(frame.clone());
        }
        return copy;
    }

    public synchronized void clearReceivedFrames() {
        receivedFrames.clear();
    }

    /**
     * Waits in real time until at least count frames have been received; true if they have.
     */
    public synchronized boolean awaitFrames(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (receivedFrames.size() < count) {
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /**
     * The last value a master wrote to the register with function 06 or 16, or null if none did.
     */
    public synchronized Integer getLastWritten(int addr) {
        return lastWritten.get(addr);
    }

    /**
     * Register to last written value, in the order the registers were first written.
     */
    public synchronized Map<Integer, Integer> getLastWrittenValues() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(lastWritten));
    }

    // ---- the bus ----

    /**
     * A frame sent on a line with the given format: garbled (counted, dropped) unless the format is
     * the electrode's own, otherwise handled as by receive(byte[]).
     */
    public synchronized byte[] receive(byte[] frame, int baudRate, int dataBits, int stopBits, int parity) {
        if (baudRate != this.baudRate || dataBits != this.dataBits || stopBits != this.stopBits
                || parity != this.parity) {
            garbledFrameCount++;
            return null;
        }
        return receive(frame);
    }

    /**
     * Records the request frame and returns the reply frame, or null when there is none (silent,
     * too short, bad CRC, another slave address, or a broadcast to address 0, whose writes are
     * carried out without reply).
     */
    public synchronized byte[] receive(byte[] frame) {
        receivedFrames.add(frame.clone());
        notifyAll();
        if (silent || frame.length < 4) {
            return null;
        }
        int length = frame.length;
        int crc = (frame[length - 2] & 0xFF) | ((frame[length - 1] & 0xFF) << 8);
        if (crc != crc16(frame, 0, length - 2)) {
            return null;
        }
        int address = frame[0] & 0xFF;
        boolean broadcast = address == 0;
        if (!broadcast && address != slaveAddress) {
            return null;
        }
        int function = frame[1] & 0xFF;
        byte[] reply;
        switch (function) {
            case FUNCTION_READ_HOLDING:
                if (broadcast) {
                    return null;
                }
                reply = readHolding(frame);
                break;
            case FUNCTION_WRITE_SINGLE:
                reply = writeSingle(frame);
                break;
            case FUNCTION_WRITE_MULTIPLE:
                reply = writeMultiple(frame);
                break;
            default:
                reply = exception(function, 0x01);
                break;
        }
        return broadcast ? null : reply;
    }

    private byte[] readHolding(byte[] frame) {
        if (frame.length != 8) {
            return exception(FUNCTION_READ_HOLDING, 0x03);
        }
        int start = word(frame, 2);
        int count = word(frame, 4);
        if (count < 1 || count > 125) {
            return exception(FUNCTION_READ_HOLDING, 0x03);
        }
        if (start + count > REGISTER_COUNT) {
            return exception(FUNCTION_READ_HOLDING, 0x02);
        }
        byte[] reply = new byte[5 + count * 2];
        reply[0] = (byte) slaveAddress;
        reply[1] = FUNCTION_READ_HOLDING;
        reply[2] = (byte) (count * 2);
        for (int i = 0; i < count; i++) {
            int value = registers[start + i];
            reply[3 + 2 * i] = (byte) (value >> 8);
            reply[4 + 2 * i] = (byte) value;
        }
        return withCrc(reply);
    }

    private byte[] writeSingle(byte[] frame) {
        if (frame.length != 8) {
            return exception(FUNCTION_WRITE_SINGLE, 0x03);
        }
        int addr = word(frame, 2);
        int value = word(frame, 4);
        registers[addr] = value;
        lastWritten.put(addr, value);
        return frame.clone();
    }

    private byte[] writeMultiple(byte[] frame) {
        if (frame.length < 9) {
            return exception(FUNCTION_WRITE_MULTIPLE, 0x03);
        }
        int start = word(frame, 2);
        int count = word(frame, 4);
        int byteCount = frame[6] & 0xFF;
        if (count < 1 || count > 123 || byteCount != count * 2 || frame.length != 9 + byteCount) {
            return exception(FUNCTION_WRITE_MULTIPLE, 0x03);
        }
        if (start + count > REGISTER_COUNT) {
            return exception(FUNCTION_WRITE_MULTIPLE, 0x02);
        }
        for (int i = 0; i < count; i++) {
            int value = word(frame, 7 + 2 * i);
            registers[start + i] = value;
            lastWritten.put(start + i, value);
        }
        byte[] reply = new byte[8];
        reply[0] = (byte) slaveAddress;
        reply[1] = FUNCTION_WRITE_MULTIPLE;
        System.arraycopy(frame, 2, reply, 2, 4);
        return withCrc(reply);
    }

    private byte[] exception(int function, int code) {
        return withCrc(new byte[]{(byte) slaveAddress, (byte) (function | 0x80), (byte) code, 0, 0});
    }

    /**
     * Fills the last two bytes of the frame with the CRC of the bytes before them, low byte first.
     */
    private static byte[] withCrc(byte[] frame) {
        int crc = crc16(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private static int word(byte[] frame, int offset) {
        return ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
    }

    /**
     * Modbus CRC-16 (polynomial 0xA001 reflected, initial value 0xFFFF) of length bytes from
     * offset. On the wire the low byte goes first.
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    private static void checkRange(int addr, int count) {
        if (addr < 0 || addr + count > REGISTER_COUNT) {
            throw new IllegalArgumentException("register out of range: " + addr);
        }
    }
}
