/*
 * Robolectric tests of the data record screens, run over readings saved straight into the database
 * with DeviceDataDao. The record list groups readings by day and device. Each row's export button
 * writes its group to an .xls file under the app's external files folder, shows the path in a
 * dialog and, on confirm, shares the file through a chooser; the row's list button opens a table
 * of the group's readings. The exported workbook is read back with jxl, so the cell order and
 * formatting checked here are what a spreadsheet user gets.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.date.DateUtils;
import com.ot.AppTestBase;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.TemperatureUtils;
import com.ot.oem.iletx.R;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordsTest extends AppTestBase {
    /**
     * Two device addresses; A sorts before B as a string, and the same-day order in the grouping
     * test depends on that.
     */
    private static final String A = "01:02:03:04:05:06", B = "0A:0B:0C:0D:0E:0F";
    /**
     * A day number: save multiplies it by the milliseconds in a day to time each reading, and
     * date() formats the same instant, so the tests never read the clock.
     */
    private static final long DAY = 19800;

    /**
     * Stores one reading with its day bucket set explicitly and its add time ms milliseconds into
     * that day, so readings on one day can be ordered by ms; way is fixed at 1.
     */
    private void save(String mac, String name, int type, long day, float data, int decimals, float temp, long ms) {
        DeviceDataModel m = new DeviceDataModel();
        m.setMac(mac);
        m.setName(name);
        m.setType(type);
        m.setData(data);
        m.setDecimalCount(decimals);
        m.setTemperature(temp);
        m.setWay(1);
        m.setAddTime(day * 86400000L + ms);
        m.setDayTime(day);
        new DeviceDataDao(app).create(m);
    }

    private DataRecordActivity launchRecords() {
        return launch(DataRecordActivity.class, new Intent(app, DataRecordActivity.class)).get();
    }

    /**
     * Waits until exactly count rows are laid out before looking up the row, because the list
     * fills in after launch; the expected count therefore doubles as a check.
     */
    private View row(DataRecordActivity activity, int position, int count) {
        RecyclerView list = activity.findViewById(R.id.rv_device);
        waitUntil(() -> list.getChildCount() == count);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Formats a day the way the screen and the export file name do, so expected strings follow the
     * day constant.
     */
    private static String date(long day) {
        return DateUtils.date2String(new Date(day * 86400000L), "yyyy-MM-dd");
    }

    /** One row per day and device, newest day first, then by address. */
    @Test
    public void listsGroupsByDayAndDevice() {
        // Three readings on DAY across two devices and one on the day before; the two A readings
        // on DAY must merge into a single row, which gives three rows.
        save(A, "LS-PH-01", 1, DAY - 1, 7f, 2, 25f, 1000);
        save(B, "LS-EC-02", 6, DAY, 1413f, 0, 25f, 1000);
        save(A, "LS-PH-01", 1, DAY, 7f, 2, 25f, 2000);
        save(A, "LS-PH-01", 1, DAY, 7.1f, 2, 25f, 1000);
        DataRecordActivity activity = launchRecords();
        assertEquals(Arrays.asList(date(DAY), "LS-PH-01"), texts(row(activity, 0, 3)));
        assertEquals(Arrays.asList(date(DAY), "LS-EC-02"), texts(row(activity, 1, 3)));
        assertEquals(Arrays.asList(date(DAY - 1), "LS-PH-01"), texts(row(activity, 2, 3)));
    }

    /**
     * Compares only the first two visible texts, the date and the device name; the rest of the row
     * is left unchecked.
     */
    private static List<String> texts(View row) {
        return visibleTexts(row).subList(0, 2);
    }

    /** Export of one group to .xls (℉ header and cells, unknown type empty), dialog, share. */
    @Test
    public void exportWritesSheetAndShares() throws Exception {
        // Unit 2 selects Fahrenheit, so a reading taken at 25 ℃ exports as 77.0℉ and one at 30 ℃
        // as 86.0℉.
        TemperatureUtils.tempUnit = 2;
        // Only A's readings on DAY belong to the exported group; the B reading and the earlier-day
        // reading must stay out of the sheet.
        save(A, "LS-PH-01", 1, DAY, 7.056f, 2, 25f, 5000);
        save(A, "LS-PH-01", 9, DAY, 6.9f, 1, 30f, 1000);
        save(B, "LS-EC-02", 6, DAY, 1413f, 0, 25f, 1000);
        save(A, "LS-PH-01", 1, DAY - 1, 4f, 2, 25f, 1000);
        DataRecordActivity activity = launchRecords();
        row(activity, 0, 3).findViewById(R.id.bt_export).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString();
        // The export path is the external files folder plus AADianji, and the file is named after
        // the device name and the day.
        File file = new File(app.getExternalFilesDir(null), "AADianji/LS-PH-01_" + date(DAY) + ".xls");
        assertEquals(activity.getString(R.string.tip_export_success) + file.getAbsolutePath(), text);

        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        // One header row plus the two readings in the group.
        assertEquals(3, sheet.getRows());
        assertEquals(activity.getString(R.string.text_temperature) + "(℉)", sheet.getCell(4, 0).getContents());
        assertEquals(activity.getString(R.string.text_no), sheet.getCell(0, 0).getContents());
        // Rows come out oldest first: the type 9 reading at 1000 ms comes before the one at 5000
        // ms, although it was saved later. Type 9 has no label, so its type cell is empty. Each
        // value uses its own decimal count: 7.056 with two decimals gives 7.06, and 6.9 with one
        // gives 6.9.
        String[][] rows = {{"1", "", "LS-PH-01", "6.9", "86.0℉"}, {"2", "PH", "LS-PH-01", "7.06", "77.0℉"}};
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 5; c++) {
                assertEquals(rows[r][c], sheet.getCell(c, r + 1).getContents());
            }
        }
        book.close();

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a FileProvider content URI rather than its path, and the
        // external files folder appears as /export in that URI.
        assertEquals("com.ot.oem.iletx.fileprovider", uri.getAuthority());
        assertEquals("/export/AADianji/" + file.getName(), uri.getPath());
    }

    /** No readings left → text_no_data; file cannot be created → tip_export_fail. */
    @Test
    public void exportWithoutDataOrFileToasts() throws Exception {
        save(A, "LS-PH-01", 1, DAY, 7f, 2, 25f, 1000);
        DataRecordActivity activity = launchRecords();
        // The button is fetched before the readings are deleted, so the click acts on a row whose
        // data is gone.
        View export = row(activity, 0, 1).findViewById(R.id.bt_export);
        new DeviceDataDao(app).deleteAll();
        export.performClick();
        String noData = activity.getString(R.string.text_no_data);
        waitUntil(() -> noData.equals(ShadowToast.getTextOfLatestToast()));

        save(A, "LS-PH-01", 1, DAY, 7f, 2, 25f, 1000);
        // A plain file with the export folder's name makes creating the export file fail, which
        // produces the failure toast.
        assertTrue(new File(app.getExternalFilesDir(null), "AADianji").createNewFile());
        export.performClick();
        String fail = activity.getString(R.string.tip_export_fail);
        waitUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        // After a failure no result dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The group's list button opens the six-column table, refreshed on resume. */
    @Test
    public void listButtonOpensTableRefreshedOnResume() {
        save(A, "LS-PH-01", 1, DAY, 7.05f, 2, 25f, 1000);
        save(B, "LS-EC-02", 6, DAY, 1413f, 0, 25f, 1000);
        DataRecordActivity activity = launchRecords();
        row(activity, 0, 2).findViewById(R.id.bt_info).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RecordListActivity> list = launch(RecordListActivity.class, intent);
        View table = list.get().findViewById(R.id.table);
        List<String> cells = visibleTexts(table);
        // Six header cells plus six for each reading, so one reading gives 12; only the first five
        // cells of a reading row are compared.
        assertEquals(12, cells.size());
        assertEquals(list.get().getString(R.string.text_no), cells.get(0));
        assertEquals(Arrays.asList("1", "PH", "LS-PH-01", "7.05", "25.0℃"), cells.subList(6, 11));

        // Saved after the table was built, so a third row can appear only if pausing and resuming
        // reloads the table; 6.5 with two decimals shows 6.50 and 20 ℃ shows 20.0℃.
        save(A, "LS-PH-01", 1, DAY, 6.5f, 2, 20f, 2000);
        list.pause().resume();
        cells = visibleTexts(table);
        assertEquals(18, cells.size());
        assertEquals(Arrays.asList("2", "PH", "LS-PH-01", "6.50", "20.0℃"), cells.subList(12, 17));
    }
}
