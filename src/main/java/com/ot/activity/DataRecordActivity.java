/*
 * Lists recorded data grouped by day and device, and exports one group to a spreadsheet file that
 * can then be shared. onCreate loads the groups from DeviceDataDao into the list the adapter
 * holds, and the adapter's callbacks index that same list by position. Export runs the row query
 * and the file writing on a background thread behind a waiting dialog. It then returns to the UI
 * thread to dismiss the dialog and show either a result dialog or a toast. The share callback
 * opens RecordListActivity for the chosen day and device.
 */
package com.ot.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ThreadUtils;
import com.gw.util.android.date.DateUtils;
import com.ot.apapter.DataRecordAdapter;
import com.ot.apapter.DataRecyclerViewAdapter;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.ExcelData;
import com.ot.common.bean.ExportDeviceData;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.ExcelUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.oem.iletx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataRecordActivity extends BaseActivity {
    private static final String TAG = "TAG_DATA_RECORD";

    private RecyclerView deviceRecyclerView;
    private List<DeviceDataModel> dateList = new ArrayList<>();
    private DataRecordAdapter dataRecordAdapter;
    private ImageButton backButton;
    private DeviceDataDao deviceDataDao;

    /**
     * Shares an existing file through a chooser. The file is exposed as a content URI through the
     * app's FileProvider authority, with read permission granted; if the path does not exist, only
     * a toast is shown.
     */
    public static void shareFile(Context context, String fileName){
        File file = new File(fileName);
        if (file.exists()){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri contentUri = FileProvider.getUriForFile(context, "com.ot.oem.iletx.fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //设置分享类型
            shareIntent.setType("application/vnd.ms-excel");
            // setFlags replaces every flag added so far, including the read grant above, so the
            // grant has to be added again on the next line.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.text_share_file)));
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.tip_share_file_not_exists), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.deviceDataDao = new DeviceDataDao(this);

        setContentView(R.layout.activity_data_record);

        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        deviceRecyclerView = findViewById(R.id.rv_device);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps a reference to this field's list, so rows are added to it in place and
        // then announced with notifyDataSetChanged rather than by replacing the list.
        dataRecordAdapter = new DataRecordAdapter(this, dateList);
        deviceRecyclerView.setAdapter(dataRecordAdapter);

        backButton = findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        // This local name shadows the field; its contents are copied into the field's list, which
        // is the one the adapter reads.
        List<DeviceDataModel> dateList = deviceDataDao.findDateByDeviceList();
        this.dateList.addAll(dateList);
        dataRecordAdapter.notifyDataSetChanged();

        dataRecordAdapter.setOnItemClickListener(new DataRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }

            @Override
            public void onExportClick(int position) {
                System.out.println("11111111111111111OnItemClickListener-onExportClick-" + position);

                // The dialog opened here is dismissed on both exits of the worker thread below:
                // when there is no data, and after the file is written.
                DataRecordActivity.this.showWaitingDialog(getResources().getString(R.string.tip_data_exporting));

                final DeviceDataModel data = DataRecordActivity.this.dateList.get(position);
                // dayTime counts whole days, so multiplying by 86400000 ms per day gives epoch
                // milliseconds for formatting; for example, day 2 gives 172800000. The L suffix
                // keeps the product in long arithmetic, since 25 days or more would already
                // overflow an int.
                String date = DateUtils.date2String(new Date(data.getDayTime() * 86400000L), "yyyy-MM-dd");
                // Database reads and file writing happen off the UI thread, and every UI change
                // from here on goes through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        // Fetches every saved reading for the selected day and device; a null or
                        // empty result ends the export with a no-data toast.
                        List<DeviceDataModel> dataList = deviceDataDao.findListByDateAndeDevice(data.getDayTime(), data.getMac());
                        if (dataList == null || dataList.isEmpty()){
                            // Toasts and dialogs must be handled on the UI thread
                            DataRecordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataRecordActivity.this.dismissWaitingDialog();
                                    Toast.makeText(DataRecordActivity.this, DataRecordActivity.this.getResources().getString(R.string.text_no_data), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        List<String> row1 = new ArrayList<String>();
                        row1.add(getResources().getString(R.string.text_no));
                        row1.add(getResources().getString(R.string.text_electrode_type));
                        row1.add(getResources().getString(R.string.text_electrode_name));
                        row1.add(getResources().getString(R.string.text_main_data));
                        // The temperature header carries a unit label: ℉ when the global tempUnit
                        // is 2, and ℃ for any other value.
                        row1.add(getResources().getString(R.string.text_temperature) + "(" + (TemperatureUtils.tempUnit == 2 ? "℉" : "℃") + ")");
                        row1.add(getResources().getString(R.string.text_save_time));
                        List<ExcelData> datas = new ArrayList<>();
                        List<Object> rows1 = new ArrayList<>();

                        // Rows are numbered from 1 in query order. The MAC has its colons removed,
                        // the reading is formatted with the model's own decimal count, and a type
                        // that TypeUtils cannot resolve becomes an empty string.
                        int id = 1;
                        for (DeviceDataModel model : dataList){
                            ExportDeviceData exportDeviceData = new ExportDeviceData();
                            exportDeviceData.setNo(id ++);
                            DeviceType deviceType = TypeUtils.getType(model.getType());
                            exportDeviceData.setType(deviceType == null ? "" : deviceType.getName());
                            exportDeviceData.setMac(model.getMac().replace(":", ""));
                            exportDeviceData.setName(model.getName());
                            exportDeviceData.setData(BaseUtils.getFormatData(model.getData(), model.getDecimalCount()));
                            exportDeviceData.setTemp(TemperatureUtils.getTempStr(model.getTemperature()));
                            exportDeviceData.setAddTime(DateUtils.date2String(new Date(model.getAddTime() )));
                            rows1.add(exportDeviceData);
                        }

                        // One ExcelData holds the header row, the date as its title and the data
                        // rows. The same list is passed both to create the file and to fill it.
                        datas.add(new ExcelData(row1, date, rows1));

                        String sheetName = data.getName() + "_" + date;
                        // initExcel returns the path of the file it created; both the write call
                        // and the later share action use that path.
                        String fileName = ExcelUtils.initExcel(DataRecordActivity.this, "AADianji", sheetName, datas);
                        boolean result = ExcelUtils.writeObjListToExcel(datas, fileName, DataRecordActivity.this);
                        // Holds the worker for two seconds before posting the result, so the
                        // waiting dialog stays up at least that long after writing.
                        ThreadUtils.sleep(2000);
                        DataRecordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DataRecordActivity.this.dismissWaitingDialog();
                                if (result){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DataRecordActivity.this);
                            View view = LayoutInflater.from(DataRecordActivity.this).inflate(R.layout.dialog_prompt, null);
                            TextView textView = view.findViewById(R.id.tv_text);
                            // Only the displayed path has its primary-storage prefix swapped for a
                            // localized label; fileName itself stays unchanged for sharing.
                            textView.setText(DataRecordActivity.this.getResources().getString(R.string.tip_export_success) + fileName.replace("/storage/emulated/0/", "/手机存储/"));

                            builder.setCancelable(false);
                            builder.setView(view);
                            builder.setCancelable(false);
                            // Cancel only closes the dialog, while Share hands the written file to
                            // shareFile.
                            builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.setPositiveButton(R.string.text_share, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DataRecordActivity.shareFile(DataRecordActivity.this, fileName);
                                }
                            });
                            builder.show();
                        }else{
                            Toast.makeText(DataRecordActivity.this, R.string.tip_export_fail, Toast.LENGTH_LONG).show();

                                }
                            }
                        });

                    }
                }.start();
            }

            // Opens RecordListActivity for this row's day and device, passing dayTime and mac as
            // extras.
            @Override
            public void onShareClick(int position) {
                System.out.println("OnItemClickListener-onShareClick-" + position);
                DeviceDataModel dateData = DataRecordActivity.this.dateList.get(position);
                Intent deviceDataIntent = new Intent(DataRecordActivity.this, RecordListActivity.class);
                deviceDataIntent.putExtra("dayTime", dateData.getDayTime());
                deviceDataIntent.putExtra("mac", dateData.getMac());
                DataRecordActivity.this.startActivity(deviceDataIntent);
            }
        });
    }

    /**
     * Drops taps that ClickUtils reports as too fast, then closes the screen when the back button
     * is tapped.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()){
            return;
        }
        if (v == backButton){
            finish();
        }
    }

}
