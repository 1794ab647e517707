/*
 * Background service of the Bluetooth mode. The Bluetooth home starts it and the wired home stops
 * it. It only holds the shared cache of live readings per device address, deviceDataMap, which the
 * device list reads when the connection way is not wired and which the settings screen resets when
 * the collection mode changes. It is not bound and restarts sticky.
 */
package com.ot.bluetooth.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ot.common.bean.data.DeviceDataBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskService extends Service {

    /**
     * Latest reading of each Bluetooth device, keyed by its address.
     */
    public static Map<String, DeviceDataBean> deviceDataMap = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
