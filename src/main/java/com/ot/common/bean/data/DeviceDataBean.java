/*
 * Live state of one connected device: identity (address, type), measuring mode and hold flag, the
 * shown reading with its temperature, status, ready flag, battery and timestamps, plus a cache of
 * the samples received since it was last cleared. A timer thread, the USB callback thread and the
 * UI all touch it, so the fields are volatile and the cache is a thread-safe list.
 */
package com.ot.common.bean.data;

import com.ot.common.utils.BaseUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceDataBean {

    /**
     * Upper bound of the sample cache; the oldest sample is dropped beyond it so a device left
     * running for a long time does not grow the cache without limit.
     */
    public static final int MAX_CACHE_SIZE = 1000;

    private volatile String mac;
    private volatile int type;
    private volatile int mode;
    private volatile int hold;
    private volatile int ready;
    private volatile int status;
    private volatile float data;
    private volatile float temperature;
    private volatile int battle;
    private volatile byte dataType;
    private volatile byte signalTag;
    private volatile byte saveTag;
    private volatile long updateTime;
    private volatile int decimalCount;

    private final List<CacheData> cacheList = new CopyOnWriteArrayList<>();

    public DeviceDataBean(String mac, int type, int mode, int hold) {
        this.mac = mac;
        this.type = type;
        this.mode = mode;
        this.hold = hold;
        this.decimalCount = BaseUtils.dataDecimal;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getHold() {
        return hold;
    }

    public void setHold(int hold) {
        this.hold = hold;
    }

    public int getReady() {
        return ready;
    }

    public void setReady(int ready) {
        this.ready = ready;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getBattle() {
        return battle;
    }

    public void setBattle(int battle) {
        this.battle = battle;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public byte getSignalTag() {
        return signalTag;
    }

    public void setSignalTag(byte signalTag) {
        this.signalTag = signalTag;
    }

    public byte getSaveTag() {
        return saveTag;
    }

    public void setSaveTag(byte saveTag) {
        this.saveTag = saveTag;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    /**
     * The live cache list (thread-safe, safe to iterate while other threads add to it).
     */
    public List<CacheData> getCacheList() {
        return cacheList;
    }

    /**
     * Appends one sample, dropping the oldest ones beyond MAX_CACHE_SIZE.
     */
    public synchronized void addCache(long time, float data, float temperature, int status) {
        cacheList.add(new CacheData(time, data, temperature, status));
        while (cacheList.size() > MAX_CACHE_SIZE) {
            cacheList.remove(0);
        }
    }

    public synchronized void clearCache() {
        cacheList.clear();
    }

    /**
     * Clears the shown reading state: data, temperature, status, ready, hold, save tag, battery
     * and update time all go back to 0. Identity, mode and the cache are kept.
     */
    public synchronized void reset() {
        data = 0;
        temperature = 0;
        status = 0;
        ready = 0;
        hold = 0;
        saveTag = 0;
        battle = 0;
        updateTime = 0;
    }

    /**
     * One cached sample: receive time (epoch ms), reading, temperature (℃) and status.
     */
    public static class CacheData {

        private final long time;
        private final float data;
        private final float temperature;
        private final int status;

        public CacheData(long time, float data, float temperature, int status) {
            this.time = time;
            this.data = data;
            this.temperature = temperature;
            this.status = status;
        }

        public long getTime() {
            return time;
        }

        public float getData() {
            return data;
        }

        public float getTemperature() {
            return temperature;
        }

        public int getStatus() {
            return status;
        }
    }
}
