/*
 * A settings write request kept while its Modbus exchange runs: temperature mode, shutdown time
 * and manual temperature.
 */
package com.ot.common.bean;

public class WriteSettingBean {

    private int tempMode;
    private int shutdownTime;
    private float manualTemp;

    public int getTempMode() {
        return tempMode;
    }

    public void setTempMode(int tempMode) {
        this.tempMode = tempMode;
    }

    public int getShutdownTime() {
        return shutdownTime;
    }

    public void setShutdownTime(int shutdownTime) {
        this.shutdownTime = shutdownTime;
    }

    public float getManualTemp() {
        return manualTemp;
    }

    public void setManualTemp(float manualTemp) {
        this.manualTemp = manualTemp;
    }
}
