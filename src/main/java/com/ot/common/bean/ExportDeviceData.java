/*
 * One exported reading as spreadsheet text: row number, electrode type name, address, name,
 * formatted reading, temperature text and save time.
 */
package com.ot.common.bean;

/**
 * A mutable holder with a no-argument constructor, filled one field at a time through its setters;
 * ExcelData keeps these as its row objects.
 */
public class ExportDeviceData {

    /**
     * Starts at 0 and, unlike every other field, is a number rather than text.
     */
    private int no;
    /**
     * Each String field stays null until its setter runs, so a row whose setter was skipped
     * carries null for that value.
     */
    private String type;
    private String mac;
    private String name;
    private String data;
    private String temp;
    private String addTime;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
}
