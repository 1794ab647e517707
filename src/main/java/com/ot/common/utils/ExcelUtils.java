/*
 * Writes exported readings to an .xls workbook with JExcelApi: initExcel creates the file with its
 * header row under the app's external files folder, and writeObjListToExcel appends one row per
 * ExportDeviceData below the header.
 */
package com.ot.common.utils;

import android.content.Context;
import android.util.Log;

import com.ot.common.bean.ExcelData;
import com.ot.common.bean.ExportDeviceData;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelUtils {
    private static final String TAG = "ExcelUtils";
    private static final int COLUMN_WIDTH = 20;

    /**
     * Creates <external files dir>/<folderName>/<sheetName>.xls (replacing an older file) with one
     * sheet named sheetName whose first row is the header of datas.get(0). Returns the file's
     * absolute path, or null when it could not be created.
     */
    public static String initExcel(Context context, String folderName, String sheetName, List<ExcelData> datas) {
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null || sheetName == null) {
            return null;
        }
        File folder = folderName == null || folderName.isEmpty() ? baseDir : new File(baseDir, folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, sheetName + ".xls");
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(file, settings());
            WritableSheet sheet = workbook.createSheet(sheetName, 0);
            if (datas != null && !datas.isEmpty() && datas.get(0).getHeader() != null) {
                WritableCellFormat headerFormat = new WritableCellFormat(
                        new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD));
                List<String> header = datas.get(0).getHeader();
                for (int col = 0; col < header.size(); col++) {
                    sheet.setColumnView(col, COLUMN_WIDTH);
                    sheet.addCell(new Label(col, 0, header.get(col), headerFormat));
                }
            }
            workbook.write();
            workbook.close();
            workbook = null;
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "initExcel failed", e);
            return null;
        } finally {
            closeQuietly(workbook);
        }
    }

    /**
     * Opens the workbook at fileName and writes, below the header, one row per ExportDeviceData
     * of every ExcelData: number, type, name, reading, temperature, save time. Returns false when
     * the file is missing or anything fails.
     */
    public static boolean writeObjListToExcel(List<ExcelData> datas, String fileName, Context context) {
        if (datas == null || fileName == null) {
            return false;
        }
        File file = new File(fileName);
        if (!file.isFile()) {
            return false;
        }
        Workbook source = null;
        WritableWorkbook workbook = null;
        try {
            source = Workbook.getWorkbook(file, settings());
            workbook = Workbook.createWorkbook(file, source, settings());
            WritableSheet sheet = workbook.getSheet(0);
            int row = 1;
            for (ExcelData excelData : datas) {
                if (excelData == null || excelData.getRows() == null) {
                    continue;
                }
                for (Object obj : excelData.getRows()) {
                    if (!(obj instanceof ExportDeviceData)) {
                        continue;
                    }
                    ExportDeviceData data = (ExportDeviceData) obj;
                    String[] cells = {String.valueOf(data.getNo()), data.getType(), data.getName(),
                            data.getData(), data.getTemp(), data.getAddTime()};
                    for (int col = 0; col < cells.length; col++) {
                        sheet.addCell(new Label(col, row, cells[col] == null ? "" : cells[col]));
                    }
                    row++;
                }
            }
            workbook.write();
            workbook.close();
            workbook = null;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeObjListToExcel failed", e);
            return false;
        } finally {
            closeQuietly(workbook);
            if (source != null) {
                source.close();
            }
        }
    }

    private static WorkbookSettings settings() {
        WorkbookSettings settings = new WorkbookSettings();
        settings.setEncoding("UTF-8");
        return settings;
    }

    private static void closeQuietly(WritableWorkbook workbook) {
        if (workbook != null) {
            try {
                workbook.close();
            } catch (Exception ignored) {
            }
        }
    }
}
