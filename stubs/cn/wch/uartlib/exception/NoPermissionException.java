/*
 * Stand-in for the WCH USB-to-serial driver's NoPermissionException: a small working replacement
 * written from its callers. A checked exception.
 * Thrown by openDevice when the app has no USB permission for the device.
 */
package cn.wch.uartlib.exception;

public class NoPermissionException extends Exception {
    public NoPermissionException(String message) {
        super(message);
    }
}
