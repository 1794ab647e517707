/*
 * Stand-in for the WCH USB-to-serial driver's ChipException: a small working replacement
 * written from its callers. A checked exception.
 * Thrown by openDevice when the device's vendor/product pair is not a known chip.
 */
package cn.wch.uartlib.exception;

public class ChipException extends Exception {
    public ChipException(String message) {
        super(message);
    }
}
