/*
 * Stand-in for the WCH USB-to-serial driver's serial error kinds: a small working replacement
 * written from its callers. Each kind has its own per-port counter in WCHUARTManager.
 */
package cn.wch.uartlib.base.error;

public enum SerialErrorType {
    OVERRUN,
    PARITY,
    FRAME
}
