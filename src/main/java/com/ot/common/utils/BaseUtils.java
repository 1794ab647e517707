/*
 * App-wide settings shared as static fields (language, decimals, auto-save time, collection mode,
 * connection way, calibration stability counts), the cache of wired device readings keyed by
 * address, and a helper that formats a reading with a given number of decimals.
 */
package com.ot.common.utils;

import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseUtils {

    public static final String KEY_AUTO_SAVE_TIME = "key_auto_save_time";

    /**
     * UI language: 1 Chinese, 2 English.
     */
    public static int language = 1;

    /**
     * Decimals shown for a reading.
     */
    public static int dataDecimal = 2;

    /**
     * Auto-save interval in seconds.
     */
    public static int autoSaveTime = 5;

    /**
     * 1 single, 2 continuous.
     */
    public static int dataCollecMode = 1;

    public static ConnectWay connectWay = ConnectWay.BLUETOOTH;

    /**
     * Readings of the wired devices, keyed by device address.
     */
    public static Map<String, DeviceDataBean> usbDeviceDataMap = new ConcurrentHashMap<>();

    /**
     * Newest readings whose spread decides whether a calibration point is stable.
     */
    public static int calTestTimes = 5;

    /**
     * Extra readings required before a calibration point can be judged.
     */
    public static int calWaitTimes = 3;

    /**
     * Returns data with exactly decimalCount decimals, rounded half-up (2.345f, 2 gives "2.35").
     * A negative count is treated as 0; NaN and infinities are returned as Java prints them.
     */
    public static String getFormatData(float data, int decimalCount) {
        if (Float.isNaN(data) || Float.isInfinite(data)) {
            return String.valueOf(data);
        }
        int scale = Math.max(decimalCount, 0);
        return new BigDecimal(Float.toString(data)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
