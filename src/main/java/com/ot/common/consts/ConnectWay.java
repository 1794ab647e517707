/*
 * How the app talks to the instrument: over Bluetooth or over a wired USB-serial link.
 * BaseUtils.connectWay holds the current choice.
 */
package com.ot.common.consts;

public enum ConnectWay {
    BLUETOOTH, WIFRED
}
