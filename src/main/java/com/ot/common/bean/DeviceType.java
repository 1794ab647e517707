/*
 * One electrode type: its numeric code, display name, the unit of the raw value shown while
 * calibrating, and the unit of the displayed reading.
 */
package com.ot.common.bean;

public class DeviceType {

    private final int type;
    private final String name;
    private final String dataUnit;
    private final String unit;

    public DeviceType(int type, String name, String dataUnit, String unit) {
        this.type = type;
        this.name = name;
        this.dataUnit = dataUnit;
        this.unit = unit;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public String getUnit() {
        return unit;
    }
}
