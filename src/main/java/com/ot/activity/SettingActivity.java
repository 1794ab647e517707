/*
 * Lets the user choose the temperature unit, UI language, data collection mode and auto-save time,
 * and delete all stored readings. Each choice is committed to the "sp_dj" preferences and copied
 * into a static field (TemperatureUtils.tempUnit, BaseUtils.language, BaseUtils.dataCollecMode or
 * BaseUtils.autoSaveTime) that the rest of the app reads. The refresh methods repaint each pair of
 * toggle views from those static fields and set their selected flags. onClick then uses those
 * flags to ignore a tap on the option already in force. A language change restarts the main screen
 * for the current connection way, and a mode change resets every cached device bean.
 */
package com.ot.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.android.ContextUitls;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.MainActivity;

import java.util.Map;

/**
 * Implements the seek bar listener so the auto-save label follows dragging, while the value is
 * saved only on release.
 */
public class SettingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    private DeviceDataDao deviceDataDao ;

    private ImageButton backButton ;

    //摄氏
    private TextView tempCTextView ;

    //华氏
    private TextView tempFTextView ;

    //中文
    private TextView languageZhTextView ;

    //英文
    private TextView languageEnTextView ;

    //单次
    private TextView modelSingleTextView ;

    //连续
    private TextView modelContTextView ;

    //自动保存时间
    private SeekBar timeSeekBar ;
    /**
     * Shows the auto-save value followed by the text_second string.
     */
    private TextView timeView ;

    //清除缓存
    private CardView clearDataView ;

    /**
     * Card holding the auto-save controls; it is hidden while the collection mode is 1.
     */
    private CardView autoSaveView ;

    private CardView languageView ;

    private TextView versionTextView ;

    /**
     * Opened in onCreate and used by every handler that saves a choice.
     */
    private SharedPreferences sp ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        deviceDataDao = new DeviceDataDao(this) ;

        autoSaveView = findViewById(R.id.view_auto_save) ;
        clearDataView = findViewById(R.id.view_data_clear) ;
        languageView = findViewById(R.id.view_language) ;

        tempCTextView = findViewById(R.id.tv_t_c) ;
        tempFTextView = findViewById(R.id.tv_t_f) ;
        languageZhTextView = findViewById(R.id.tv_language_zh) ;
        languageEnTextView = findViewById(R.id.tv_language_en) ;
        modelSingleTextView = findViewById(R.id.tv_model_single) ;
        modelContTextView = findViewById(R.id.tv_model_cont) ;
        timeSeekBar = findViewById(R.id.sk_time);
        timeView = findViewById(R.id.tv_time);
        versionTextView = findViewById(R.id.tv_version) ;

        backButton = findViewById(R.id.ib_back);

        // Keys written to this file are key_temp_unit, key_language, key_data_collect_mode and
        // BaseUtils.KEY_AUTO_SAVE_TIME.
        sp = getSharedPreferences("sp_dj", MODE_PRIVATE);

        String verName = ContextUitls.getVerName(this) ;
        versionTextView.setText(verName) ;

        backButton.setOnClickListener(this);

        tempCTextView.setOnClickListener(this);
        tempFTextView.setOnClickListener(this);
        languageZhTextView.setOnClickListener(this);
        languageEnTextView.setOnClickListener(this);
        modelSingleTextView.setOnClickListener(this);
        modelContTextView.setOnClickListener(this);
        clearDataView.setOnClickListener(this);

        // The listener is attached before setProgress below, so setProgress may call
        // onProgressChanged, which writes the same label text.
        timeSeekBar.setOnSeekBarChangeListener(this);

        timeView.setText( BaseUtils.autoSaveTime + getResources().getString(R.string.text_second) );
        timeSeekBar.setProgress( BaseUtils.autoSaveTime );

        // Must run after the views are found, since it repaints them from the static settings.
        initView();
    }

    private void initView() {
        refreshTempView() ;
        refreshLanguageView() ;
        refreshDataCollectModeView() ;
        // Mode 2 leaves the auto-save card as the layout defines it; only mode 1 hides it here.
        if( BaseUtils.dataCollecMode == 1 ){
            autoSaveView.setVisibility(View.GONE);
        }
    }

    private void refreshTempView(){
        // A value of 2 highlights Fahrenheit; 1 or any other value highlights Celsius. The
        // selected flags set here are what onClick checks.
        if( TemperatureUtils.tempUnit == 2 ){
            tempCTextView.setBackgroundColor( 0xFFEEEEEE ) ;
            tempFTextView.setBackgroundColor( getResources().getColor(R.color.colorMain)  ) ;
            tempCTextView.setTextColor( 0xFF333333 ) ;
            tempFTextView.setTextColor( 0xFFFFFFFF );
            tempCTextView.setSelected(false);
            tempFTextView.setSelected(true);
        }else{
            tempFTextView.setBackgroundColor( 0xFFEEEEEE ) ;
            tempCTextView.setBackgroundColor( getResources().getColor(R.color.colorMain)  ) ;
            tempCTextView.setTextColor( 0xFFFFFFFF );
            tempFTextView.setTextColor( 0xFF333333 ) ;
            tempCTextView.setSelected(true);
            tempFTextView.setSelected(false);
        }
    }

    private void refreshLanguageView(){
        // A value of 2 highlights English; any other value highlights Chinese.
        if( BaseUtils.language == 2 ){
            languageZhTextView.setBackgroundColor( 0xFFEEEEEE ) ;
            languageEnTextView.setBackgroundColor( getResources().getColor(R.color.colorMain)  ) ;
            languageZhTextView.setTextColor( 0xFF333333 ) ;
            languageEnTextView.setTextColor( 0xFFFFFFFF );
            languageZhTextView.setSelected(false);
            languageEnTextView.setSelected(true);
        }else{
            languageEnTextView.setBackgroundColor( 0xFFEEEEEE ) ;
            languageZhTextView.setBackgroundColor( getResources().getColor(R.color.colorMain)  ) ;
            languageZhTextView.setTextColor( 0xFFFFFFFF );
            languageEnTextView.setTextColor( 0xFF333333 ) ;
            languageZhTextView.setSelected(true);
            languageEnTextView.setSelected(false);
        }
    }

    private void refreshDataCollectModeView(){
        // A value of 2 highlights continuous mode; any other value highlights single mode.
        if( BaseUtils.dataCollecMode == 2 ){
            modelContTextView.setBackgroundColor( getResources().getColor(R.color.colorMain)  ) ;
            modelContTextView.setTextColor( 0xFFFFFFFF );
            modelSingleTextView.setBackgroundColor( 0xFFEEEEEE ) ;
            modelSingleTextView.setTextColor( 0xFF333333 ) ;
            modelContTextView.setSelected(true);
            modelSingleTextView.setSelected(false);
        }else{
            modelContTextView.setBackgroundColor( 0xFFEEEEEE ) ;
            modelContTextView.setTextColor( 0xFF333333 ) ;
            modelSingleTextView.setBackgroundResource( R.color.colorMain ) ;
            modelSingleTextView.setTextColor( 0xFFFFFFFF );
            modelSingleTextView.setSelected(true);
            modelContTextView.setSelected(false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the label while the user drags. For example, stopping at 30 shows "30" plus
        // the text_second string, and nothing is stored until onStopTrackingTouch.
        timeView.setText( progress + getResources().getString(R.string.text_second) );
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The static field and the preference are written together, so the current run and later
        // launches agree. commit writes synchronously on the main thread.
        BaseUtils.autoSaveTime = seekBar.getProgress() ;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(BaseUtils.KEY_AUTO_SAVE_TIME, seekBar.getProgress());
        editor.commit();
    }

    @Override
    public void onClick(View view) {
        // Ignores taps that ClickUtils judges too quick after the previous one, so one touch
        // cannot apply a setting twice.
        if (ClickUtils.isFastClick()) {
            return;
        }

        if (view == backButton ) {
            finish() ;
        }else if (view == tempCTextView ) {
            // Skips the write when Celsius is already selected; otherwise it saves 1 and repaints.
            if( !view.isSelected() ){
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("key_temp_unit", 1);
                editor.commit();
                TemperatureUtils.tempUnit = 1 ;
                refreshTempView();
            }
        }else if (view == tempFTextView ) {
            if( !view.isSelected() ){
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("key_temp_unit", 2);
                editor.commit();
                TemperatureUtils.tempUnit = 2 ;
                refreshTempView();
            }
        }else if (view == languageZhTextView ) {
            if( !view.isSelected() ){
                // Nothing changes until the user confirms; the listener passed here holds the
                // whole language switch.
                showConfirmDialog(getResources().getString(R.string.tip_change_language), getResources().getString(R.string.text_confirm), getResources().getString(R.string.text_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putInt("key_language", 1);
                                editor.commit();
                                BaseUtils.language = 1 ;
                                refreshLanguageView();

                                Intent mainIntent ;
                                // WIFRED starts the wired MainActivity, and any other connection
                                // way starts the Bluetooth one.
                                if( BaseUtils.connectWay == ConnectWay.WIFRED ){
                                    mainIntent = new Intent(SettingActivity.this, MainActivity.class);
                                }else{
                                    mainIntent = new Intent(SettingActivity.this, com.ot.bluetooth.activity.MainActivity.class);
                                }
                                // NEW_TASK with CLEAR_TASK empties the back stack, so every screen
                                // is created again and picks up the new language.
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);

                                finish() ;
                            }
                        });
            }
        }else if (view == languageEnTextView ) {
            if( !view.isSelected() ){
                // Same steps as the Chinese option, but storing 2.
                showConfirmDialog(getResources().getString(R.string.tip_change_language), getResources().getString(R.string.text_confirm), getResources().getString(R.string.text_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putInt("key_language", 2);
                                editor.commit();
                                BaseUtils.language = 2 ;
                                refreshLanguageView();

                                Intent mainIntent ;
                                if( BaseUtils.connectWay == ConnectWay.WIFRED ){
                                    mainIntent = new Intent(SettingActivity.this, MainActivity.class);
                                }else{
                                    mainIntent = new Intent(SettingActivity.this, com.ot.bluetooth.activity.MainActivity.class);
                                }
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);

                                finish() ;
                            }
                        });
            }
        }else if (view == modelSingleTextView ) {
            System.out.println("  modelSingleTextView - " + view.isSelected() ) ;
            // Saves mode 1, hides the auto-save card and then resets every cached device bean.
            if( !view.isSelected() ){
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("key_data_collect_mode", 1);
                editor.commit();
                BaseUtils.dataCollecMode = 1 ;
                refreshDataCollectModeView();
                autoSaveView.setVisibility(View.GONE);

                DeviceDataBean temBean ;
                Map<String, DeviceDataBean> usbMap = BaseUtils.usbDeviceDataMap ;
                // Each USB bean has clearCache then reset called on it, so readings gathered under
                // the old mode are discarded.
                for(Map.Entry<String, DeviceDataBean> entry : usbMap.entrySet()){
                    temBean = entry.getValue() ;

                    temBean.clearCache();
                    temBean.reset();
                }


                // The beans in TaskService.deviceDataMap get the same clearCache and reset as the
                // USB map.
                Map<String, DeviceDataBean> bleMap = TaskService.deviceDataMap ;
                for(Map.Entry<String, DeviceDataBean> entry : bleMap.entrySet()){
                    temBean = entry.getValue() ;

                    temBean.clearCache();
                    temBean.reset();
                }

            }
        }else if (view == modelContTextView ) {
            System.out.println("  modelContTextView - " + view.isSelected() ) ;
            // Mirror of the single-mode branch: saves 2, shows the auto-save card and resets every
            // bean in both maps.
            if( !view.isSelected() ){
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("key_data_collect_mode", 2);
                editor.commit();
                BaseUtils.dataCollecMode = 2 ;
                refreshDataCollectModeView();
                autoSaveView.setVisibility(View.VISIBLE);

                DeviceDataBean temBean ;
                Map<String, DeviceDataBean> usbMap = BaseUtils.usbDeviceDataMap ;
                for(Map.Entry<String, DeviceDataBean> entry : usbMap.entrySet()){
                    temBean = entry.getValue() ;

                    temBean.clearCache();
                    temBean.reset();
                }

                Map<String, DeviceDataBean> bleMap = TaskService.deviceDataMap ;
                for(Map.Entry<String, DeviceDataBean> entry : bleMap.entrySet()){
                    temBean = entry.getValue() ;

                    temBean.clearCache();
                    temBean.reset();
                }
            }
        }else if (view == clearDataView ) {

            // Builds a custom confirmation dialog for deleting all stored readings.
            AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
            View confirmView = LayoutInflater.from(this).inflate(R.layout.view_dialog_confirm,null) ;
            TextView resultTips = confirmView.findViewById(R.id.result_tips) ;
            final Button bt_confirm = confirmView.findViewById(R.id.bt_confirm) ;
            bt_confirm.setText( getResources().getString(R.string.text_confirm) );
            final Button bt_cancel = confirmView.findViewById(R.id.bt_cancel) ;
            bt_cancel.setText( getResources().getString(R.string.text_cancel) );

            builder.setView(confirmView) ;
            // Not cancelable, so only the two buttons close the dialog.
            builder.setCancelable(false);
            final AlertDialog clearConfirmDialog = builder.create();


            bt_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes every record through the DAO, toasts the result, then closes the
                    // dialog.
                    deviceDataDao.deleteAll() ;

                    Toast.makeText(SettingActivity.this, R.string.text_clear_cache_finish,Toast.LENGTH_SHORT).show();

                    clearConfirmDialog.cancel();
                }
            });
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearConfirmDialog.cancel();
                }
            });
            // Keeps the button labels in the case the string resources give.
            bt_confirm.setAllCaps(false);
            bt_cancel.setAllCaps(false);

            // The text is set only if the inflated layout has result_tips, which avoids a null
            // dereference.
            if(resultTips != null){
                resultTips.setText(R.string.text_clear_confirm);
            }
            clearConfirmDialog.show();

        }
    }
}
