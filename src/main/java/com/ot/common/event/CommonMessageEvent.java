/*
 * EventBus message carrying a command action string and an Intent with its extras. Screens post
 * requests with it and receive replies from the Bluetooth side with it.
 */
package com.ot.common.event;

import android.content.Intent;

public class CommonMessageEvent {

    private final String cmd;
    private final Intent intent;

    public CommonMessageEvent(String cmd, Intent intent) {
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
