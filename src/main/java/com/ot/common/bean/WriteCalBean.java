/*
 * A calibration write request kept while its Modbus exchange runs: the operation, the 1-based
 * point index and the register words of the reference value and of the measured value.
 */
package com.ot.common.bean;

public class WriteCalBean {

    private int calOperate;
    private int index;
    private int[] phDatas;
    private int[] voDatas;

    public int getCalOperate() {
        return calOperate;
    }

    public void setCalOperate(int calOperate) {
        this.calOperate = calOperate;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int[] getPhDatas() {
        return phDatas;
    }

    public void setPhDatas(int[] phDatas) {
        this.phDatas = phDatas;
    }

    public int[] getVoDatas() {
        return voDatas;
    }

    public void setVoDatas(int[] voDatas) {
        this.voDatas = voDatas;
    }
}
