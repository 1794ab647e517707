/*
 * Stand-in for the WCH USB-to-serial driver's modem-status callback: a small working replacement
 * written from its callers. It reports modem line changes and line errors per port.
 */
package cn.wch.uartlib.callback;

public interface IModemStatus {
    void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised);

    void onOverrunError(int serialNumber);

    void onParityError(int serialNumber);

    void onFrameError(int serialNumber);
}
