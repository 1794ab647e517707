/*
 * One block of spreadsheet export: the header cells, a title (the exported date) and the data rows
 * (ExportDeviceData objects).
 */
package com.ot.common.bean;

import java.util.List;

public class ExcelData {

    private final List<String> header;
    private final String title;
    private final List<Object> rows;

    public ExcelData(List<String> header, String title, List<Object> rows) {
        this.header = header;
        this.title = title;
        this.rows = rows;
    }

    public List<String> getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public List<Object> getRows() {
        return rows;
    }
}
