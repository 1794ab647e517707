/*
 * Stand-in for the WCH USB-to-serial driver's UartLibException: a small working replacement
 * written from its callers. A checked exception.
 * Thrown for other driver failures: not initialised, device not attached or not open.
 */
package cn.wch.uartlib.exception;

public class UartLibException extends Exception {
    public UartLibException(String message) {
        super(message);
    }
}
