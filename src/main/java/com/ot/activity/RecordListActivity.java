/*
 * Shows, in a table, the saved readings for one device on one day, chosen by the "dayTime" and
 * "mac" intent extras. onCreate builds the six-column header from string resources and styles the
 * LegacyTableView through its static title and content buffers. It then reads the extras and fills
 * the rows, and onResume fills them again so returning to the screen shows current records.
 * refreshTableData turns each record into six cells in header order and rebuilds the table.
 */
package com.ot.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.android.DensityUtil;
import com.levitnudi.legacytableview.LegacyTableView;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.oem.iletx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordListActivity extends BaseActivity {

    private ImageButton backImageButton;
    private DeviceDataDao deviceDataDao ;
    private LegacyTableView table;
    /**
     * Holds exactly six headers; each row built in refreshTableData must add the same number of
     * cells, or the columns shift.
     */
    private String[] titleArray = new String[6];
    private List<String> titles = new ArrayList<>();

    /**
     * Defaults to 0 when the extra is missing, and getStringExtra gives null for a missing "mac";
     * both go to the DAO query unchanged.
     */
    private long dayTime = 0 ;
    private String mac = "" ;

    /**
     * Shows only the hours, minutes and seconds of a record's add time; in this class the shared
     * static formatter is used only from lifecycle callbacks on the main thread.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_list);

        //编号 类型 名称 数据 温度 时间

        titles.add( getResources().getString(R.string.text_no) );
        titles.add( getResources().getString(R.string.text_electrode_type) );
        titles.add( getResources().getString(R.string.text_electrode_name) );
        titles.add( getResources().getString(R.string.text_main_data) );
        titles.add( getResources().getString(R.string.text_temperature) );
        titles.add( getResources().getString(R.string.text_save_time) );

        // Copies the first six titles into the fixed array that LegacyTableView takes, so titles
        // must hold at least six entries.
        for(int i = 0 ;i < 6 ; i ++ ){
            titleArray[i] = titles.get(i) ;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        deviceDataDao = new DeviceDataDao(this);

        titleView = findViewById(R.id.tv_title) ;
        backImageButton = findViewById(R.id.ib_back) ;
        table = findViewById(R.id.table) ;
        // The title passes through LegacyTableView's static buffer, so the insert must come before
        // readLegacyTitle. The content at this point is whatever that buffer already holds; the
        // real rows come later from refreshTableData.
        LegacyTableView.insertLegacyTitle(titleArray);
        table.setTheme(LegacyTableView.CUSTOM);
        table.setTitle(LegacyTableView.readLegacyTitle());
        table.setContent(LegacyTableView.readLegacyContent());
        table.setTitleTextSize(DensityUtil.sp2px(this, 13));
        table.setTitleTextAlignment(LegacyTableView.CENTER);
        //表头渐变色
        table.setHeaderBackgroundLinearGradientTOP("#496aa9");
        table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");
        table.setContentTextSize(DensityUtil.sp2px(this,12));
        table.setTablePadding(7);
        table.setScrollContainer(false);

        // Hide the table's scroll bars.
        table.setVerticalScrollBarEnabled(false);
        table.setHorizontalScrollBarEnabled(false);
        table.build();

        backImageButton.setOnClickListener(this);

        // The extras are read after the table is built, so the refreshTableData call below is the
        // first to use them.
        dayTime = getIntent().getLongExtra("dayTime",0);
        mac = getIntent().getStringExtra("mac");

        refreshTableData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTableData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Drops a click that ClickUtils judges too soon after the previous one.
        if (ClickUtils.isFastClick()) {
            return;
        }

        if (view == backImageButton) {
            finish() ;
        }

    }

    private void refreshTableData(){
        // On a null or empty list nothing is rebuilt, so the table keeps what it last showed.
        List<DeviceDataModel> list = deviceDataDao.findListByDateAndeDevice(dayTime,mac) ;
        if(list != null && !list.isEmpty()){
            List<String> tempList = new ArrayList<>() ;
            String name = "" ;
            // Cells go in header order: 1-based row number, type name, name, formatted data,
            // temperature text, time. Two records give twelve strings, with rows starting "1" and
            // "2".
            for(int i = 0 ; i < list.size() ;i++){
                DeviceDataModel model = list.get(i) ;
                tempList.add(( i + 1 ) + "") ;
                name = "" ;
                DeviceType type = TypeUtils.getType(model.getType()) ;
                // A type code that TypeUtils does not know gives an empty type cell instead of
                // failing.
                if(type != null){
                    name = type.getName() ;
                }

                tempList.add(name) ;
                tempList.add(model.getName()) ;
                // Data is formatted with the record's own decimal count.
                tempList.add( BaseUtils.getFormatData(model.getData(),model.getDecimalCount()) ) ;
                float temp = model.getTemperature() ;
                tempList.add(TemperatureUtils.getTempStr(temp)) ;

                tempList.add(sdf.format(new Date(model.getAddTime())) ) ;
            }

            // The flat array's length is always six times the record count.
            String[] rowValues = new String[tempList.size()] ;
            int i = 0 ;
            for(String str : tempList){
                rowValues[i] = str ;
                i++ ;
            }

            // Title and content are written to the static buffers and read back before build, in
            // the same order as in onCreate.
            LegacyTableView.insertLegacyTitle(titleArray);
            LegacyTableView.insertLegacyContent(rowValues);

            table.setTheme(LegacyTableView.CUSTOM);
            table.setTitle(LegacyTableView.readLegacyTitle());
            table.setContent(LegacyTableView.readLegacyContent());
            table.setTitleTextSize(DensityUtil.sp2px(this, 12));
            table.setTitleTextAlignment(LegacyTableView.CENTER);
            table.setContentTextAlignment(LegacyTableView.CENTER);

            //表头渐变色
            table.setHeaderBackgroundLinearGradientTOP("#496aa9");
            table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");

            table.setContentTextSize(DensityUtil.sp2px(this,12));
            table.setTablePadding(7);

            table.build();
        }
    }

}
