/*
 * Stand-in for the WCH USB-to-serial driver's manager: a small working replacement written from
 * its callers, built on android.hardware.usb.UsbManager. It keeps a table of known vendor/product
 * pairs, lists matching attached devices, opens them when the app has USB permission, forwards
 * attach/detach broadcasts and permission results to one listener, and keeps per-port line
 * parameters and error counters. A written frame goes to whatever is plugged in behind the device
 * (a sim.electrode.SimulatedElectrode); its reply reaches the registered IDataCallback later, on
 * the device's own reader thread (a HandlerThread), one reply at a time in order.
 */
package cn.wch.uartlib;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.wch.uartlib.base.error.SerialErrorType;
import cn.wch.uartlib.callback.IDataCallback;
import cn.wch.uartlib.callback.IModemStatus;
import cn.wch.uartlib.callback.IUsbStateChange;
import cn.wch.uartlib.chip.type.ChipType2;
import cn.wch.uartlib.exception.ChipException;
import cn.wch.uartlib.exception.NoPermissionException;
import cn.wch.uartlib.exception.UartLibException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sim.electrode.SimulatedElectrode;

public class WCHUARTManager {
    private static final String TAG = "WCHUARTManager";
    /**
     * Action of the broadcast that carries a USB permission result back to this manager.
     */
    public static final String ACTION_USB_PERMISSION = "cn.wch.uartlib.action.USB_PERMISSION";

    private static volatile WCHUARTManager instance;
    private static volatile boolean debug;
    /**
     * Known chips by (vendorId << 16) | productId; filled by addNewHardwareAndChipType.
     */
    private static final Map<Integer, ChipType2> KNOWN_CHIPS = new ConcurrentHashMap<>();

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private volatile Application application;
    private volatile IUsbStateChange usbStateListener;
    private BroadcastReceiver usbStateReceiver;
    private BroadcastReceiver permissionReceiver;
    private Context permissionReceiverContext;

    private WCHUARTManager() {
    }

    public static WCHUARTManager getInstance() {
        if (instance == null) {
            synchronized (WCHUARTManager.class) {
                if (instance == null) {
                    instance = new WCHUARTManager();
                }
            }
        }
        return instance;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /**
     * Adds a vendor/product pair to the known chips.
     */
    public static void addNewHardwareAndChipType(int vendorId, int productId, ChipType2 chipType) {
        KNOWN_CHIPS.put(key(vendorId, productId), chipType);
    }

    /**
     * Binds the manager to the application and listens for USB attach/detach broadcasts. A second
     * call (a new Application) first drops the connections and receivers of the previous one.
     */
    public synchronized void init(Application app) {
        disconnectAll();
        unregisterReceivers();
        application = app;
        usbStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = deviceExtra(intent);
                if (device == null) {
                    return;
                }
                IUsbStateChange listener = usbStateListener;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    log("attached " + device.getDeviceName());
                    if (listener != null) {
                        listener.usbDeviceAttach(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    log("detached " + device.getDeviceName());
                    disconnect(device);
                    if (listener != null) {
                        listener.usbDeviceDetach(device);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        register(app, usbStateReceiver, filter, true);
        ensurePermissionReceiver(app);
    }

    public void setUsbStateListener(IUsbStateChange listener) {
        usbStateListener = listener;
    }

    /**
     * Attached devices (from UsbManager.getDeviceList()) whose vendor/product pair is known.
     */
    public ArrayList<UsbDevice> enumDevice() throws UartLibException {
        ArrayList<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : usbManager().getDeviceList().values()) {
            if (chipOf(device) != null) {
                result.add(device);
            }
        }
        return result;
    }

    public boolean isConnected(UsbDevice device) {
        return device != null && connections.containsKey(device.getDeviceName());
    }

    /**
     * Opens the device and starts its reader thread; true when it is open (also when it already
     * was).
     */
    public boolean openDevice(UsbDevice device) throws ChipException, NoPermissionException, UartLibException {
        if (device == null) {
            throw new UartLibException("no device");
        }
        if (isConnected(device)) {
            return true;
        }
        ChipType2 chip = chipOf(device);
        if (chip == null) {
            throw new ChipException("unknown chip: vid=" + device.getVendorId() + ", pid=" + device.getProductId());
        }
        UsbManager usbManager = usbManager();
        if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
            throw new UartLibException("device not attached: " + device.getDeviceName());
        }
        if (!usbManager.hasPermission(device)) {
            throw new NoPermissionException("no permission for " + device.getDeviceName());
        }
        Connection connection = new Connection(device, chip);
        connections.put(device.getDeviceName(), connection);
        log("opened " + device.getDeviceName() + " as " + chip);
        return true;
    }

    /**
     * Asks the UsbManager for permission to use the device. The result, when it comes, is passed
     * to the listener's usbDevicePermission.
     */
    public void requestPermission(Context context, UsbDevice device) throws UartLibException {
        if (device == null) {
            throw new UartLibException("no device");
        }
        ensurePermissionReceiver(context.getApplicationContext());
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, device.getDeviceName().hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        context.getSystemService(UsbManager.class).requestPermission(device, pendingIntent);
    }

    /**
     * Sets the line parameters of one port (parity 0 none, 1 odd, 2 even, 3 mark, 4 space). False
     * when the device is not open, the port does not exist or a value is out of range.
     */
    public boolean setSerialParameter(UsbDevice device, int serialNumber, int baud, int dataBits, int stopBits,
                                      int parity, boolean flowControl) {
        Connection connection = connection(device);
        Port port = connection == null ? null : connection.port(serialNumber);
        if (port == null || baud <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 2
                || parity < 0 || parity > 4) {
            return false;
        }
        synchronized (port) {
            port.baud = baud;
            port.dataBits = dataBits;
            port.stopBits = stopBits;
            port.parity = parity;
            port.flowControl = flowControl;
        }
        log("port " + serialNumber + ": " + baud + " " + dataBits + " " + stopBits + " " + parity + " " + flowControl);
        return true;
    }

    public void registerDataCallback(UsbDevice device, IDataCallback callback) throws UartLibException {
        openConnection(device).dataCallback = callback;
    }

    public void registerModemStatusCallback(UsbDevice device, IModemStatus callback) throws UartLibException {
        openConnection(device).modemStatus = callback;
    }

    /**
     * Writes length bytes of data to the port and returns how many were written, or -1 when the
     * device is not open or the port does not exist (0 when there is nothing to write). The frame
     * goes to what is plugged in behind the device; a reply is handed to the data callback later
     * on the reader thread. The write itself completes at once, so timeout is not needed.
     */
    public int syncWriteData(UsbDevice device, int serialNumber, byte[] data, int length, long timeout) {
        Connection connection = connection(device);
        Port port = connection == null ? null : connection.port(serialNumber);
        if (port == null) {
            return -1;
        }
        int count = data == null ? 0 : Math.min(length, data.length);
        if (count <= 0) {
            return 0;
        }
        byte[] frame = Arrays.copyOf(data, count);
        log("tx " + device.getDeviceName() + "[" + serialNumber + "]: " + hex(frame));
        SimulatedElectrode electrode = SimulatedElectrode.at(device);
        if (electrode != null) {
            byte[] reply;
            synchronized (port) {
                reply = electrode.receive(frame, port.baud, port.dataBits, port.stopBits, port.parity);
            }
            if (reply != null) {
                connection.deliver(serialNumber, reply, electrode.getResponseDelay());
            }
        }
        return count;
    }

    /**
     * Count of one error type on one port since the device was opened.
     */
    public int querySerialErrorCount(UsbDevice device, int serialNumber, SerialErrorType type) throws UartLibException {
        Port port = openConnection(device).port(serialNumber);
        if (port == null) {
            throw new UartLibException("no port " + serialNumber);
        }
        synchronized (port) {
            Integer count = port.errorCounts.get(type);
            return count == null ? 0 : count;
        }
    }

    /**
     * Closes the device: its reader thread stops and replies not yet delivered are dropped.
     */
    public void disconnect(UsbDevice device) {
        if (device == null) {
            return;
        }
        Connection connection = connections.remove(device.getDeviceName());
        if (connection != null) {
            connection.readThread.quit();
            log("closed " + device.getDeviceName());
        }
    }

    /**
     * Disconnects every device. The receivers that init registered for the application stay, so
     * a listener set after close still hears the next attach and detach.
     */
    public synchronized void close(Context context) {
        disconnectAll();
    }

    // ---- internals ----

    private void disconnectAll() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    private synchronized void ensurePermissionReceiver(Context context) {
        if (permissionReceiver != null) {
            return;
        }
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                UsbDevice device = deviceExtra(intent);
                if (device == null) {
                    return;
                }
                boolean granted = intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)
                        ? intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        : receiverContext.getSystemService(UsbManager.class).hasPermission(device);
                log("permission " + device.getDeviceName() + ": " + granted);
                IUsbStateChange listener = usbStateListener;
                if (listener != null) {
                    listener.usbDevicePermission(device, granted);
                }
            }
        };
        permissionReceiverContext = context;
        register(context, permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), false);
    }

    private synchronized void unregisterReceivers() {
        if (usbStateReceiver != null && application != null) {
            unregister(application, usbStateReceiver);
        }
        usbStateReceiver = null;
        if (permissionReceiver != null && permissionReceiverContext != null) {
            unregister(permissionReceiverContext, permissionReceiver);
        }
        permissionReceiver = null;
        permissionReceiverContext = null;
    }

    private static void register(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered any more (for example the context is gone).
        }
    }

    @SuppressWarnings("deprecation")
    private static UsbDevice deviceExtra(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private UsbManager usbManager() throws UartLibException {
        Application app = application;
        if (app == null) {
            throw new UartLibException("WCHUARTManager.init was not called");
        }
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        if (usbManager == null) {
            throw new UartLibException("no USB service");
        }
        return usbManager;
    }

    private static ChipType2 chipOf(UsbDevice device) {
        return KNOWN_CHIPS.get(key(device.getVendorId(), device.getProductId()));
    }

    private static int key(int vendorId, int productId) {
        return ((vendorId & 0xFFFF) << 16) | (productId & 0xFFFF);
    }

    private Connection connection(UsbDevice device) {
        return device == null ? null : connections.get(device.getDeviceName());
    }

    private Connection openConnection(UsbDevice device) throws UartLibException {
        Connection connection = connection(device);
        if (connection == null) {
            throw new UartLibException("device not open: " + (device == null ? null : device.getDeviceName()));
        }
        return connection;
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * One open device: its ports, callbacks and reader thread.
     */
    private final class Connection {
        final UsbDevice device;
        final Port[] ports;
        final HandlerThread readThread;
        final Handler readHandler;
        volatile IDataCallback dataCallback;
        volatile IModemStatus modemStatus;

        Connection(UsbDevice device, ChipType2 chip) {
            this.device = device;
            ports = new Port[chip.getSerialCount()];
            for (int i = 0; i < ports.length; i++) {
                ports[i] = new Port();
            }
            readThread = new HandlerThread("WCHUART-read-" + device.getDeviceName());
            readThread.start();
            readHandler = new Handler(readThread.getLooper());
        }

        Port port(int serialNumber) {
            return serialNumber >= 0 && serialNumber < ports.length ? ports[serialNumber] : null;
        }

        /**
         * Queues a reply for the reader thread. It is dropped if the device is closed by then.
         */
        void deliver(int serialNumber, byte[] reply, long delayMillis) {
            readHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connections.get(device.getDeviceName()) != Connection.this) {
                        return;
                    }
                    log("rx " + device.getDeviceName() + "[" + serialNumber + "]: " + hex(reply));
                    IDataCallback callback = dataCallback;
                    if (callback != null) {
                        callback.onData(serialNumber, reply, reply.length);
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * Line parameters (9600 8N1 until set) and error counters of one port.
     */
    private static final class Port {
        int baud = 9600;
        int dataBits = 8;
        int stopBits = 1;
        int parity = 0;
        boolean flowControl;
        final Map<SerialErrorType, Integer> errorCounts = new EnumMap<>(SerialErrorType.class);
    }
}
