/*
 * Stand-in for the WCH USB-to-serial driver's USB state listener: a small working replacement
 * written from its callers. It hears device attach and detach broadcasts and permission results.
 */
package cn.wch.uartlib.callback;

import android.hardware.usb.UsbDevice;

public interface IUsbStateChange {
    void usbDeviceDetach(UsbDevice usbDevice);

    void usbDeviceAttach(UsbDevice usbDevice);

    void usbDevicePermission(UsbDevice usbDevice, boolean result);
}
