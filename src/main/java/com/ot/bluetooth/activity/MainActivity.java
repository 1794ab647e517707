/*
 * Home screen of the Bluetooth mode. It records the Bluetooth connection way, starts TaskService
 * and lists the stored devices through DeviceAdapter, which shows their cached readings from
 * TaskService.deviceDataMap. The list is reloaded from the database each time the screen returns
 * to the front. The record and setting buttons open the data record and settings screens.
 */
package com.ot.bluetooth.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.android.ClickUtils;
import com.ot.activity.DataRecordActivity;
import com.ot.activity.SettingActivity;
import com.ot.bluetooth.adapter.DeviceAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private DeviceDao deviceDao;
    private DeviceAdapter deviceAdapter;
    private ImageButton recordButton, settingButton;
    /**
     * Backing list shared with DeviceAdapter; reloadDeviceData refills this same object in place.
     */
    private final List<DeviceModel> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_main);
        BaseUtils.connectWay = ConnectWay.BLUETOOTH;
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        deviceDao = new DeviceDao(this);

        titleView = findViewById(R.id.tv_title);
        RecyclerView deviceRecyclerView = findViewById(R.id.rv_device);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceRecyclerView.setAdapter(deviceAdapter);

        recordButton = findViewById(R.id.ib_record);
        settingButton = findViewById(R.id.ib_setting);
        recordButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        startService(new Intent(this, TaskService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadDeviceData();
    }

    /**
     * Replaces the list content with every stored device and redraws the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void reloadDeviceData() {
        List<DeviceModel> devices = deviceDao.findAllList();
        deviceList.clear();
        if (devices != null) {
            deviceList.addAll(devices);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == recordButton) {
            startActivity(new Intent(this, DataRecordActivity.class));
        } else if (v == settingButton) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }
}
