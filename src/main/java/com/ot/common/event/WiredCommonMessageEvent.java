/*
 * EventBus message used by the wired (USB-serial) side: a command action string and an Intent
 * with its extras, posted with the results of Modbus exchanges.
 */
package com.ot.common.event;

import android.content.Intent;

public class WiredCommonMessageEvent {

    private final String cmd;
    private final Intent intent;

    public WiredCommonMessageEvent(String cmd, Intent intent) {
        this.cmd = cmd;
        this.intent = intent;
    }

    public String getCmd() {
        return cmd;
    }

    public Intent getIntent() {
        return intent;
    }
}
