/*
 * One stored device (table "device"): its address, name, electrode type, measuring mode and hold
 * flag, temperature mode, cell constant code, and the hardware details read from it, with the
 * times it was first added and last updated.
 */
package com.ot.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite maps each annotated field to a column of "device". Only id, mac and name have column
 * constants; the other columns are named after their fields.
 */
@DatabaseTable(tableName = "device")
public class DeviceModel {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MAC = "mac";
    public static final String COLUMN_NAME = "name";

    /**
     * The id is generated by the database on insert and is 0 on a new object.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    /**
     * This index speeds up lookups by address but is not unique, so the schema itself does not
     * stop two rows from sharing a mac.
     */
    @DatabaseField(columnName = COLUMN_MAC, index = true)
    private String mac;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    /**
     * This is the code that TypeUtils.getType resolves (1 to 6). Any other value resolves to null,
     * which the detail screen shows as an empty type and unit.
     */
    @DatabaseField
    private int type;

    /**
     * These defaults apply only to objects created in code; rows loaded from the database carry
     * their stored values.
     */
    @DatabaseField
    private int mode = 1;

    @DatabaseField
    private int hold = 0;

    @DatabaseField
    private int tempMode;

    /**
     * K is a code, not the constant itself: TypeUtils.getShowK turns 7 into "10" and 8 into "0.1",
     * and any other value, including the default 0, into "1".
     */
    @DatabaseField
    private int k;

    @DatabaseField
    private String firmwareVersion;

    @DatabaseField
    private String hardwareType;

    @DatabaseField
    private String hardwareSn;

    /**
     * Nothing here sets either time automatically; the code that saves the device fills them in.
     */
    @DatabaseField
    private long addTime;

    @DatabaseField
    private long updateTime;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows.
     */
    public DeviceModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getTempMode() {
        return tempMode;
    }

    public void setTempMode(int tempMode) {
        this.tempMode = tempMode;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public String getHardwareSn() {
        return hardwareSn;
    }

    public void setHardwareSn(String hardwareSn) {
        this.hardwareSn = hardwareSn;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
