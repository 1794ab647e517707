/*
 * Handles USB attach and detach broadcasts: attaching is only logged, while detaching notifies the
 * application-wide USB listener and clears the serial mode shared through MainActivity.
 */
package com.ot.wired.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.ot.MainApplication;
import com.ot.common.utils.LogUtils;
import com.ot.wired.activity.MainActivity;

public class USBReceiver extends BroadcastReceiver {
    private static String TAG = "USBReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                LogUtils.i(TAG,"USB设备连接");
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                LogUtils.i(TAG,"USB设备断开");
                // The listener is a static field that may be unset, so the notification with code
                // 2 is skipped then.
                if (MainApplication.usbListener != null){
                    MainApplication.usbListener.listener(2);
                }
                // This reset runs on every detach, whether or not a listener received the
                // notification.
                MainActivity.serialModel = 0;
                break;

        }
    }
}
