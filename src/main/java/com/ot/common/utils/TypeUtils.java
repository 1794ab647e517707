/*
 * The six electrode types (1 PH, 2 ORP, 3 ION, 4 DO, 5 TEMP, 6 EC) and the labels used for the
 * conductivity cell constant K and its calibration solution.
 */
package com.ot.common.utils;

import com.ot.common.bean.DeviceType;

public class TypeUtils {

    public static final DeviceType TYPE_PH = new DeviceType(1, "PH", "mV", "pH");
    public static final DeviceType TYPE_ORP = new DeviceType(2, "ORP", "mV", "mV");
    public static final DeviceType TYPE_ION = new DeviceType(3, "ION", "mV", "mg/L");
    public static final DeviceType TYPE_DO = new DeviceType(4, "DO", "mV", "mg/L");
    public static final DeviceType TYPE_TEMP = new DeviceType(5, "TEMP", "℃", "");
    public static final DeviceType TYPE_EC = new DeviceType(6, "EC", "μS/cm", "μS/cm");

    /**
     * Returns the type with this code (1 to 6), or null for any other code.
     */
    public static DeviceType getType(int type) {
        switch (type) {
            case 1:
                return TYPE_PH;
            case 2:
                return TYPE_ORP;
            case 3:
                return TYPE_ION;
            case 4:
                return TYPE_DO;
            case 5:
                return TYPE_TEMP;
            case 6:
                return TYPE_EC;
            default:
                return null;
        }
    }

    /**
     * Cell constant label for K: 7 gives "10", 8 gives "0.1", anything else "1".
     */
    public static String getShowK(int k) {
        if (k == 7) {
            return "10";
        } else if (k == 8) {
            return "0.1";
        }
        return "1";
    }

    /**
     * Calibration solution for K: 7 gives "12880μS/cm", 8 gives "84μS/cm", anything else "1413μS/cm".
     */
    public static String getTyp6ShowCalByK(int k) {
        if (k == 7) {
            return "12880μS/cm";
        } else if (k == 8) {
            return "84μS/cm";
        }
        return "1413μS/cm";
    }
}
