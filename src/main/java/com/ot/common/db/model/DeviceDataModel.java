/*
 * One saved reading (table "device_data"): the device's address, name and type at save time, the
 * main value with the number of decimals to show it with, the temperature in ℃, how it was saved
 * (1 manual, 2 auto), the save time in ms and the day it belongs to (save time / 86400000).
 */
package com.ot.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ot.common.utils.BaseUtils;

/**
 * ORMLite maps each annotated field to a column of "device_data". Fields without a columnName
 * (data, temperature, decimalCount, way) get a column named after the field itself. Queries built
 * elsewhere can use the COLUMN_ constants instead of repeating the strings.
 */
@DatabaseTable(tableName = "device_data")
public class DeviceDataModel {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MAC = "mac";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ADD_TIME = "addTime";
    public static final String COLUMN_DAY_TIME = "dayTime";

    /**
     * The database assigns the id when the row is created, so a new object holds 0 until it has
     * been inserted.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    /**
     * mac and dayTime share one indexName, so ORMLite builds a single index over both columns,
     * which suits lookups of one device's readings for one day.
     */
    @DatabaseField(columnName = COLUMN_MAC, indexName = "device_data_day_mac_idx")
    private String mac;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_TYPE)
    private int type;

    @DatabaseField
    private float data;

    @DatabaseField
    private float temperature;

    /**
     * The default is copied from BaseUtils.dataDecimal when the object is constructed. Changing
     * that setting later leaves existing objects alone, and rows loaded from the database get
     * their stored value.
     */
    @DatabaseField
    private int decimalCount = BaseUtils.dataDecimal;

    @DatabaseField
    private int way;

    /**
     * Neither setter fills in the other field, so whoever saves a reading must set both. For
     * example, addTime 90000000 gives dayTime 90000000 / 86400000 = 1.
     */
    @DatabaseField(columnName = COLUMN_ADD_TIME)
    private long addTime;

    @DatabaseField(columnName = COLUMN_DAY_TIME, indexName = "device_data_day_mac_idx")
    private long dayTime;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows.
     */
    public DeviceDataModel() {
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

    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    public int getWay() {
        return way;
    }

    public void setWay(int way) {
        this.way = way;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
