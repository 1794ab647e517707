/*
 * Stand-in for the WCH USB-to-serial driver's data callback: a small working replacement written
 * from its callers. onData receives the bytes read from a port on the driver's reader thread;
 * only the first size bytes are valid.
 */
package cn.wch.uartlib.callback;

public interface IDataCallback {
    void onData(int serialNumber, byte[] buffer, int size);
}
