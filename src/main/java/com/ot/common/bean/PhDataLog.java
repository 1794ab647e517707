/*
 * One reading taken while calibrating: the measured value, temperature, raw value (vo), the
 * reference value of the point (ph2) and the time the log was created.
 */
package com.ot.common.bean;

public class PhDataLog {

    private final float ph;
    private final float temp;
    private final float vo;
    private float ph2;
    private final long time;

    public PhDataLog(float ph, float temp, float vo) {
        this.ph = ph;
        this.temp = temp;
        this.vo = vo;
        this.time = System.currentTimeMillis();
    }

    public float getPh2() {
        return ph2;
    }

    public void setPh2(float ph2) {
        this.ph2 = ph2;
    }

    public float getVo() {
        return vo;
    }

    public float getTemp() {
        return temp;
    }

    /**
     * Creation time in epoch milliseconds.
     */
    public long getTime() {
        return time;
    }
}
