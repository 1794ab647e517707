/*
 * Drives one USB-serial instrument as a Modbus RTU master and shows it as a one-item device list.
 * Every request is written with syncWriteData after the shared command field is set to a step
 * code. The data callback switches on that code to parse the reply and, in chained steps, sends
 * the next request, so replies are handled one at a time. Opening the port runs an identification
 * chain (steps 1–7) that stores the device. After that, a repeating timer polls live readings
 * (steps 11–13) into BaseUtils.usbDeviceDataMap, and event-bus commands start read, setting and
 * calibration chains whose results are posted back as WiredCommonMessageEvent intents.
 */
package com.ot.wired.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wch.uartlib.WCHUARTManager;
import cn.wch.uartlib.base.error.SerialErrorType;
import cn.wch.uartlib.callback.IDataCallback;
import cn.wch.uartlib.callback.IModemStatus;
import cn.wch.uartlib.callback.IUsbStateChange;
import cn.wch.uartlib.exception.ChipException;
import cn.wch.uartlib.exception.NoPermissionException;
import cn.wch.uartlib.exception.UartLibException;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ByteArrayUtils;
import com.gw.util.android.base.MathUtils;
import com.gw.util.android.base.ThreadUtils;
import com.ot.activity.DataRecordActivity;
import com.ot.activity.SettingActivity;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.adapter.DeviceAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.WriteCalBean;
import com.ot.common.bean.WriteSettingBean;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.LogUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.ToastUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.oem.iletx.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Matches the platform's USB-attached broadcast action. onCreate and onNewIntent compare the
     * launching intent's action against it to decide whether to open the port at once.
     */
    private static final String ACTION_USB = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    /**
     * Address of the identified device. It is set when the identification chain finishes and is
     * the key into BaseUtils.usbDeviceDataMap when poll results are cached; it stays empty until
     * then.
     */
    public static String selectMac = "";
    /**
     * Polling switch read by the timer task. A value of 1 makes each tick send a live-data
     * request, and any other value makes the tick only refresh the list. It is set to 1 when
     * identification finishes, and onResume folds any positive value back to 1.
     */
    public static int serialModel;

    /**
     * 查询周期，单位：ms
     */
    public final static long TASK_TIME = 1990;
    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;
    /**
     * Record of the device currently on the port. It is assigned in step 2 of identification and
     * read by the later identification steps and the poll and settings chains, so those steps rely
     * on identification having reached step 2 first.
     */
    private DeviceModel device;
    /**
     * Milliseconds the timer has added up since the last automatic save. It is compared with
     * BaseUtils.autoSaveTime, which is kept in seconds.
     */
    private long tempAutoSaveTime;

    /**
     * 设备列表查询定时器
     */
    private final Timer timeoutTimer = new Timer();
    private RecyclerView deviceRecyclerView;
    private DeviceAdapter deviceAdapter;
    private ImageButton saveButton, recordButton, settingButton;
    /**
     * Backing list shared with DeviceAdapter. reloadDeviceData clears and refills this same object
     * in place, so the adapter keeps a valid reference.
     */
    private final List<DeviceModel> deviceList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Time the last full poll cycle was cached, or 0 when no stall check is pending. The handler's
     * 10 s check fires only while this is positive.
     */
    private long lastUpdateTime = 0;

    private Context context;
    /**
     * Builds the request frames. Each call returns the bytes to write, and the reply is parsed in
     * onData rather than by this object.
     */
    private final ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();

    /**
     * Slave address placed in every request frame this class builds.
     */
    private final int slave = 1;
    /**
     * Step code of the request most recently sent. onData interprets each reply by this value, and
     * each chained step replaces it with the code of its next request. It is set to 0 when a write
     * returns 0 or less and at the end of the identification and base-data chains, so a reply
     * arriving then matches no branch.
     */
    private int command = 0;
    private boolean isOpen = false;
    /**
     * Start registers of the five calibration points' first float value, two registers each.
     * Calibration index 1 to 5 maps to element index-1, so index 3 reads or writes registers 34
     * and 35.
     */
    private static final int[] calWritePhArray = new int[]{30, 32, 34, 36, 38};
    /**
     * Matching start registers for each point's second float value, written in step 51 after the
     * first value. Index 3 uses registers 44 and 45.
     */
    private static final int[] calWriteVoArray = new int[]{40, 42, 44, 46, 48};

    /**
     * Address decoded from the identification reply in step 1. reloadDeviceData shows only the
     * stored device with this address, so the list stays empty until a device has answered.
     */
    private String tempMac = "";
    /**
     * First device returned by enumDevice in open(). Every request started outside the data
     * callback writes to it, so those requests need open() to have found a device first.
     */
    private UsbDevice selectUsbDevice;
    /**
     * Collects the values read by the settings chain (steps 31–36) and the slope from step 77,
     * keyed by name.
     */
    private final Map<String, Object> settingInfoMap = new Hashtable<>();
    /**
     * Values gathered by the base-data chain (steps 21–24). It is cleared in step 23 and copied
     * into the 1011 result intent.
     */
    private final Map<String, Object> tempDataMap = new Hashtable<>();
    /**
     * Holds the values from command 2000 between writeSettingData and steps 41–42, which read the
     * temperature mode and the manual temperature back from it.
     */
    private final WriteSettingBean settingBean = new WriteSettingBean();
    /**
     * Calibration request from command 30001. writeCalData and step 51 read it again, so it must
     * stay unchanged until that chain has finished.
     */
    private final WriteCalBean calBean = new WriteCalBean();
    /**
     * Next suffix getAutoName tries. It keeps counting across calls, so a later call starts where
     * the previous one ended.
     */
    private int num = 1;
    private final String nameTitle = "LS-";
    /**
     * Latest main reading and temperature, decoded by steps 11/12 or 21/22. They are consumed by
     * step 13 or step 23 later in the same chain.
     */
    private float mainData, temperature;
    /**
     * Start registers of the three identity blocks read in steps 3–5: one register of firmware
     * version, six of hardware type text and six of serial number text.
     */
    private final int[] deviceDataArray = new int[]{0x00AA, 0x00AE, 0x00B4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Records the wired connection mode in the shared BaseUtils state before anything else
        // runs.
        BaseUtils.connectWay = ConnectWay.WIFRED;
        //保持屏幕唤醒
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 启动Intent的action，用于判断是否由USB设备插入启动
        String action = getIntent().getAction();
        Log.i(TAG, "MainActivity onCreate");
        Log.i(TAG, "action -- " + action);
        // User settings are copied into static fields before any device work. When a key is
        // missing the defaults are 1, 1, 2, an auto-save interval of 5 seconds, and 1.
        SharedPreferences sp = getSharedPreferences("sp_dj", Context.MODE_PRIVATE);
        TemperatureUtils.tempUnit = sp.getInt("key_temp_unit", 1);
        BaseUtils.language = sp.getInt("key_language", 1);
        BaseUtils.dataDecimal = sp.getInt("key_data_decimal", 2);
        BaseUtils.autoSaveTime = sp.getInt(BaseUtils.KEY_AUTO_SAVE_TIME, 5);
        BaseUtils.dataCollecMode = sp.getInt("key_data_collect_mode", 1);
        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);
        Window window = getWindow();
        window.setStatusBarColor(getColor(R.color.colorMain));

        deviceRecyclerView = findViewById(R.id.rv_device);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceRecyclerView.setAdapter(deviceAdapter);

        saveButton = findViewById(R.id.ib_save);
        recordButton = findViewById(R.id.ib_record);
        settingButton = findViewById(R.id.ib_setting);

        // Without the USB host feature no port can be opened, so the activity shows a toast and
        // ends the process. The return keeps the rest of onCreate from running.
        if (!UsbFeatureSupported()) {
            ToastUtils.showToast(this, "系统不支持USB Host功能");
            System.exit(0);
            return;
        }
        // The state listener is installed before open() is called. Only a launch by the attach
        // action opens the port here; other launches leave the port closed until an attach intent
        // arrives through onNewIntent.
        monitorUSBState();
        if (ACTION_USB.equals(action)) {
            open();
        }

        // Starts the poll cycle on the Timer's background thread: first run after 1990 ms, then
        // every 1990 ms.
        timeoutTimer.schedule(timeoutTask, TASK_TIME, TASK_TIME);

        deviceAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.i(TAG, "MainActivity onItemClick");
                // Ignores repeated taps inside ClickUtils' fast-click window so only one detail
                // screen is started.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // The position indexes deviceList, which reloadDeviceData keeps in step with the
                // adapter. The address is handed on as the mac extra.
                DeviceModel deviceModel = deviceList.get(position);
                // 进入设备信息列表，查看仪器详细参数
                Intent intent = new Intent(MainActivity.this, DeviceInfoActivity.class);
                intent.putExtra("mac", deviceModel.getMac());
                startActivity(intent);
            }

            @Override
            public void onHeaderClick(View headerView) {
                Log.i(TAG, "MainActivity onHeaderClick");
            }

            @Override
            public void onFooterClick(View footerView) {
                Log.i(TAG, "MainActivity onFooterClick");
                ClickUtils.isFastClick();
            }
        });

        saveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        //停止后台任务服务
        Intent intent = new Intent(this, TaskService.class);
        // Any running TaskService is stopped when this screen is created.
        stopService(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "MainActivity onNewIntent");
        // Clears the isOpen flag. The port is then reopened only when the new intent carries the
        // USB attach action.
        isOpen = false;
        String action = intent.getAction();
        Log.i(TAG, "action -- " + action);
        if (ACTION_USB.equals(action)) {
            open();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list from the database each time the screen returns to the front.
        reloadDeviceData();
        // Folds any positive polling value back to 1, so the timer resumes live reads.
        if (MainActivity.serialModel > 0) {
            MainActivity.serialModel = 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeoutTimer.cancel();
        // Disconnects every connected port before the library is closed for the application
        // context.
        closeAll();
        WCHUARTManager.getInstance().close(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        // Debounced like the list tap. Each button is then matched by identity against the fields
        // set in onCreate.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == settingButton) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (v == saveButton) {
            /**
             * 手动保存数据到本地数据库。
             * 仅在以下条件下保存：
             * 1、5秒内有数据更新
             * 2、状态为1
             * 3、电量高于0
             */
            Toast.makeText(this, R.string.tip_manual_save_data, Toast.LENGTH_SHORT).show();
            // Each qualifying device gets one record tagged way 1, while the timer's automatic
            // records use way 2. For example, a reading last updated 6000 ms ago is skipped.
            for (DeviceModel device : deviceList) {
                DeviceDataBean deviceData = BaseUtils.usbDeviceDataMap.get(device.getMac());
                if (deviceData != null && (System.currentTimeMillis() - deviceData.getUpdateTime() <= 5000) && deviceData.getStatus() == 1) {
                    if (deviceData.getBattle() > 0) {
                        // Marks the cached reading as saved via setSaveTag before the record is
                        // written.
                        deviceData.setSaveTag((byte) 1);
                        DeviceDataModel deviceDataModel = new DeviceDataModel();
                        deviceDataModel.setTemperature(deviceData.getTemperature());
                        deviceDataModel.setData(deviceData.getData());
                        deviceDataModel.setAddTime(System.currentTimeMillis());
                        // Day number since the epoch in UTC: addTime divided by 86,400,000 ms. For
                        // example, 172,800,000 ms or a little more gives day 2.
                        deviceDataModel.setDayTime(deviceDataModel.getAddTime() / (24 * 60 * 60 * 1000));
                        deviceDataModel.setName(device.getName());
                        deviceDataModel.setMac(device.getMac());
                        deviceDataModel.setType(device.getType());
                        deviceDataModel.setWay(1);
                        deviceDataDao.create(deviceDataModel);
                    }
                }
            }
            // Reloads the list so the adapter shows the state after the save.
            reloadDeviceData();
        } else if (v == recordButton) {
            Intent intent = new Intent(this, DataRecordActivity.class);
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent commonMessageEvent) {
        Intent intent = commonMessageEvent.getIntent();
        System.out.println("Main CommonMessageEvent = " + intent.getAction());
        dealCommand(intent);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent wiredCommonMessageEvent) {
        Intent intent = wiredCommonMessageEvent.getIntent();
        System.out.println("Main WiredCommonMessageEvent = " + intent.getAction());
        dealCommand(intent);
    }

    /**
     * Dispatches a request by its integer command extra and ignores any other action. Each branch
     * builds one Modbus frame, sets command to the first step code of its reply chain and writes
     * the frame. Command codes with no branch do nothing.
     */
    private void dealCommand(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int cmd = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + cmd);
            // 1010 starts the base-data chain (steps 21–24), which ends by posting command 1011
            // with data, temp, vo and k. Errors are printed and not passed on.
            if (cmd == 1010) {
                try {
                    readBaseData();
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            } else if (cmd == 1000) {
                // 1000 starts the settings chain (steps 31–36), which posts one result per value
                // read.
                try {
                    readSettingData();
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            } else if (cmd == 1002) {
                // 1002 writes the reset value to register 0x004F, and step 61 posts 1003 when the
                // device answers.
                try {
                    resetCalData();
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            } else if (cmd == 2000) {
                // 2000 stores the new settings in settingBean before writing, because steps 41 and
                // 42 read the temperature mode and manual temperature back from it after the first
                // reply. The defaults are temperature mode 1, shutdown time 20 and manual
                // temperature 25.0.
                int tempMode = intent.getIntExtra("tempMode", 1);
                int shutdownTime = intent.getIntExtra("shutdownTime", 20);
                float manualTemp = intent.getFloatExtra("manualTemp", 25.0f);
                settingBean.setTempMode(tempMode);
                settingBean.setShutdownTime(shutdownTime);
                settingBean.setManualTemp(manualTemp);
                writeSettingData();
            } else if (cmd == 30005) {
                // 30005 reads one calibration point's first value. An index outside 1–5 sends
                // nothing.
                int index = intent.getIntExtra("index", 0);
                readCalDataDefault(index);
            } else if (cmd == 30001) {
                // 30001 runs on its own thread and waits 1500 ms first, so the sleep does not
                // block the main thread. The calibration values are stored in calBean before any
                // frame is sent, because later steps read them from there.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            ThreadUtils.sleep(1500);
                            int index = intent.getIntExtra("index", 0);
                            int type = intent.getIntExtra("type", 0);
                            int operate = intent.getIntExtra("operate", 1);
                            int[] phDatas = intent.getIntArrayExtra("phDatas");
                            int[] voDatas = intent.getIntArrayExtra("voDatas");
                            calBean.setCalOperate(operate);
                            calBean.setPhDatas(phDatas);
                            calBean.setVoDatas(voDatas);
                            calBean.setIndex(index);
                            // Operate 1 writes both values of the chosen point (steps 51/52, or
                            // steps 75/78 for type 6). An index outside 1–5 sends nothing, which
                            // also keeps index-1 inside the five-element register arrays.
                            if (operate == 1) {
                                if (index > 0 && index <= 5) {
                                    writeCalData(type);
                                }
                            } else if (operate == 2) {
                                // Operate 2 writes a single register whose reply decides the rest.
                                // Type 4 goes to step 56 and type 6 to step 76, which reads the
                                // slope. Other types first write the point index to 0x001C and
                                // then continue through steps 53–55.
                                if (type == 4) {
                                    byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x4E, 0x0037);
                                    command = 56;
                                    int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                                    if (write <= 0) {
                                        command = 0;
                                    }
                                } else if (type == 6) {
                                    byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x4E, 0x0037);
                                    command = 76;
                                    int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                                    if (write <= 0) {
                                        command = 0;
                                    }
                                } else {
                                    byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x001C, calBean.getIndex());
                                    command = 53;
                                    int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                                    if (write <= 0) {
                                        command = 0;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (cmd == 30010) {
                // 30010 writes 0x0037 to register 0x4D, and step 72 posts 30011 when the device
                // answers.
                try {
                    byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x4D, 0x0037);
                    command = 72;
                    int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                    if (write <= 0) {
                        command = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmd == 30007) {
                // 30007 writes the two voDatas registers starting at 0x003A, and step 73 posts
                // 30000 when the device answers.
                try {
                    int[] voDatas = intent.getIntArrayExtra("voDatas");
                    byte[] bytes = modbusRtuMaster.writeHoldingRegisters(slave, 0x003A, 2, voDatas);
                    command = 73;
                    int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                    if (write <= 0) {
                        command = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmd == 30012) {
                // 30012 writes 0x0037 to register 0x004E, and step 74 posts 30013 when the device
                // answers.
                try {
                    byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x004E, 0x0037);
                    command = 74;
                    int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                    if (write <= 0) {
                        command = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * 刷新设备列表
     */
    @SuppressLint("NotifyDataSetChanged")
    private void reloadDeviceData() {
        // Rebuilds deviceList from the database, keeping only the first stored device whose
        // address equals tempMac. When that device has no entry in BaseUtils.usbDeviceDataMap, one
        // is created so later lookups by address find it. With an empty tempMac the list is left
        // empty. Any exception is swallowed, which also skips the adapter notification.
        try {
            List<DeviceModel> deviceTempList = deviceDao.findAllList();
            // Cleared in place rather than replaced because the adapter holds this list object.
            deviceList.clear();
            if (deviceTempList != null && !tempMac.isEmpty()) {
                for (DeviceModel tempDevice : deviceTempList) {
                    if (tempDevice.getMac().equals(tempMac)) {
                        deviceList.add(tempDevice);
                        DeviceDataBean temp = BaseUtils.usbDeviceDataMap.get(tempDevice.getMac());
                        if (temp == null) {
                            // A new cache entry takes the stored type, mode and hold; step 13
                            // later checks mode and hold before overwriting the displayed data.
                            DeviceDataBean deviceData = new DeviceDataBean(tempDevice.getMac(), tempDevice.getType(), tempDevice.getMode(), tempDevice.getHold());
                            BaseUtils.usbDeviceDataMap.put(tempDevice.getMac(), deviceData);
                        }
                        break;
                    }
                }
            }
            System.out.println("deviceTempList == " + deviceTempList.size());
            System.out.println("deviceTempList tempMac== " + tempMac);
            deviceAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * 查询设备列表定时任务
     */
    private final TimerTask timeoutTask = new TimerTask() {
        // Runs every 1990 ms on the Timer thread. It triggers the stall check, performs the
        // auto-save when due, and then either polls the device or refreshes the list. Database
        // work here runs on the timer thread, while list and port work is handed to the main
        // thread.
        @Override
        public void run() {
            // Message 1 runs the 10 s stall check on the main thread.
            handler.sendEmptyMessage(1);
            // Example with the default 5 s interval: the sum reaches 1990, then 3980, then 5970
            // ms. It passes 5000 on the third tick, so records are saved about every 5.97 s and
            // the sum restarts from 0.
            tempAutoSaveTime += TASK_TIME;
            //判断是否需要自动保存数据
            if (tempAutoSaveTime >= BaseUtils.autoSaveTime * 1000) {
                tempAutoSaveTime = 0;
                // This local list from deviceDao.findList shadows the field, so the displayed list
                // is not used for the automatic save.
                List<DeviceModel> deviceList = deviceDao.findList();
                if (deviceList != null && deviceList.size() > 0) {
                    for (DeviceModel device : deviceList) {
                        DeviceDataBean deviceData = BaseUtils.usbDeviceDataMap.get(device.getMac());
                        // A record tagged way 2 is written only when the device's cache holds at
                        // least one sample and its last update is no more than 60000 ms old. A
                        // device idle for over a minute adds nothing.
                        if (deviceData != null && deviceData.getCacheList() != null && !deviceData.getCacheList().isEmpty() && ((System.currentTimeMillis() - deviceData.getUpdateTime()) <= 60000)) {
                            DeviceDataModel deviceDataModel = new DeviceDataModel();
                            deviceDataModel.setTemperature(deviceData.getTemperature());
                            deviceDataModel.setData(deviceData.getData());
                            deviceDataModel.setAddTime(System.currentTimeMillis());
                            deviceDataModel.setDayTime(deviceDataModel.getAddTime() / (24 * 60 * 60 * 1000));
                            deviceDataModel.setName(device.getName());
                            deviceDataModel.setMac(device.getMac());
                            deviceDataModel.setType(device.getType());
                            deviceDataModel.setWay(2);
                            deviceDataDao.create(deviceDataModel);
                        }
                    }
                }
            }
            // Once identification has finished, the live read is sent from the main thread, and
            // its reply runs steps 11–13. Otherwise message 11 only reloads the list.
            if (serialModel == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            readDeviceData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                handler.sendEmptyMessage(11);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("handleMessage : " + msg.what);
            if (msg.what == 1) {
                // If a poll cycle completed before but none has in the last 10000 ms, this posts
                // command 201 once, without a mac. Resetting lastUpdateTime to 0 keeps it from
                // firing again until step 13 succeeds. For example, a last update 12 s ago
                // triggers it.
                if (System.currentTimeMillis() - lastUpdateTime > 10000 && lastUpdateTime > 0) {
                    lastUpdateTime = 0;
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.main.BaseReceiver");
                    intent.putExtra("command", 201);
                    EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));
                }
            } else if (msg.what == 11) {
                reloadDeviceData();
            }
        }
    };


    /**
     * Sends the first identification request, three registers from 0x00AB, and sets command to 1
     * so onData decodes the address from the reply. Unlike the other senders, it leaves command at
     * 1 when the write fails and only logs the outcome.
     */
    private void readDevice() throws Exception {
        byte[] bytes = modbusRtuMaster.readHoldingRegisters(slave, 0x00AB, 3);
        command = 1;
        int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
        if (write > 0) {
            LogUtils.i(TAG, "发送成功--" + ByteArrayUtils.bytes2HexString(bytes));
        } else {
            LogUtils.i(TAG, "发送失败");
        }
    }

    /**
     * Sends the poll request for two registers from 0x0000 under step 11. The reply decodes the
     * main reading and continues to temperature and battery. Every exception is caught and printed
     * inside, so the declared ModbusError never leaves this method.
     */
    private void readDeviceData() throws ModbusError {
        try {
            byte[] bytes = modbusRtuMaster.readHoldingRegisters(slave, 0x0000, 2);
            // Set before the write, so the callback, which can run as soon as reply bytes arrive,
            // already sees the new step. A failed write resets it so no reply is matched.
            command = 11;
            int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
            if (write <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as the poll read but under step 21, so the reply is routed into the base-data
     * chain instead of the cache update.
     */
    private void readBaseData() throws ModbusError {
        try {
            byte[] bytes = modbusRtuMaster.readHoldingRegisters(slave, 0x0000, 2);
            command = 21;
            int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
            if (write <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads two registers from 0x0014. Step 31 combines them into the rate value and then walks
     * through the rest of the settings.
     */
    private void readSettingData() throws ModbusError {
        try {
            byte[] bytes = modbusRtuMaster.readHoldingRegisters(slave, 0x0014, 2);
            command = 31;
            int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
            if (write <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 0x0037 to register 0x004F under step 61.
     */
    private void resetCalData() throws ModbusError {
        try {
            byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x004F, 0x0037);
            command = 61;
            int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
            if (write <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the shutdown time to 0x004C first. The manual-temperature and confirm writes
     * follow in steps 41–43 once the device answers.
     */
    private void writeSettingData() {
        try {
            byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 0x004C, settingBean.getShutdownTime());
            command = 41;
            int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
            if (write <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the two registers of one calibration point's first value: index 1 reads from 30 and
     * index 5 from 38. Step 71 rounds the float to the cached decimal count.
     */
    private void readCalDataDefault(int index) {
        if (index >= 1 && index <= 5) {
            try {
                byte[] bytes = modbusRtuMaster.readHoldingRegisters(slave, calWritePhArray[index - 1], 2);
                command = 71;
                int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
                if (write <= 0) {
                    command = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes calBean's first values to the point's register pair. For most types the second values
     * follow in step 51; for type 6, step 75 writes 0 to 0x0028 instead. calBean.getIndex() must
     * be in 1–5, which dealCommand checks before calling.
     */
    private void writeCalData(int type) throws ModbusError {
        try {
            byte[] bytes = modbusRtuMaster.writeHoldingRegisters(slave, calWritePhArray[calBean.getIndex() - 1], 2, calBean.getPhDatas());
            command = 51;
            if (type == 6) {
                command = 75;
            }
            int write = WCHUARTManager.getInstance().syncWriteData(selectUsbDevice, 0, bytes, bytes.length, 2000);
            if (write <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * USB 相关
     */
    public boolean UsbFeatureSupported() {
        // Asks the package manager for the android.hardware.usb.host system feature.
        return this.getPackageManager().hasSystemFeature("android.hardware.usb.host");
    }

    private void open() {
        // Waits 500 ms, then uses the first device enumDevice returns. With no device it logs and
        // returns; with one already connected it returns without reconfiguring or re-identifying.
        ThreadUtils.sleep(500);
        ArrayList<UsbDevice> usbDevices;
        try {
            usbDevices = WCHUARTManager.getInstance().enumDevice();
            if (!usbDevices.isEmpty()) {
                selectUsbDevice = usbDevices.get(0);
            }
        } catch (Exception e) {
            // An enumeration failure is rethrown unchecked, so it propagates out of onCreate or
            // onNewIntent.
            throw new RuntimeException(e);
        }
        if (usbDevices.isEmpty()) {
            LogUtils.i(TAG, "no matched devices");
            return;
        }
        if (WCHUARTManager.getInstance().isConnected(selectUsbDevice)) {
            LogUtils.i(TAG, "当前设备已经打开");
            return;
        }
        try {
            // Both callbacks are registered before the port parameters are set, so the data
            // callback is in place before the first request is written.
            boolean isOpen = WCHUARTManager.getInstance().openDevice(selectUsbDevice);
            if (isOpen) {
                registerModemStatusCallback(selectUsbDevice);
                registerDataCallback(selectUsbDevice);
                // Configures port 0 at 9600 baud with the further arguments 8, 1, 0 and false. On
                // success it waits 2000 ms and starts identification.
                boolean config = WCHUARTManager.getInstance().setSerialParameter(selectUsbDevice, 0, 9600, 8, 1, 0, false);
                if (config) {
                    LogUtils.i(TAG, "Config successfully");
                    ThreadUtils.sleep(2000);
                    readDevice();
                } else {
                    LogUtils.i(TAG, "Config failed!");
                }
            } else {
                LogUtils.i(TAG, "打开失败");
            }
        } catch (ChipException e) {
            LogUtils.i(TAG, e.getMessage());
        } catch (NoPermissionException e) {
            // Without permission it asks for it; when it is granted, the state listener opens the
            // port again.
            LogUtils.i(TAG, "没有权限打开该设备");
            requestPermission(selectUsbDevice);
        } catch (UartLibException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求打开设备权限
     */
    private void requestPermission(UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().requestPermission(this, usbDevice);
        } catch (Exception e) {
            LogUtils.i(TAG, e.getMessage());
        }
    }

    /**
     * 监听USB设备连接与断开
     */
    private void monitorUSBState() {
        // Registers one listener on the shared WCHUARTManager. A detach of any device opens the
        // Bluetooth MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this one, an attach is
        // only logged, and a granted permission opens the port.
        LogUtils.i(TAG, "monitorUSBState");
        WCHUARTManager.getInstance().setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                LogUtils.i(TAG, "IUsbStateChange usbDeviceDetach 设备移除： " + usbDevice);
                Intent intent = new Intent(MainActivity.this, com.ot.bluetooth.activity.MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                LogUtils.i(TAG, "IUsbStateChange usbDeviceAttach 设备插入： " + usbDevice);
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean result) {
                LogUtils.i(TAG, "IUsbStateChange usbDevicePermission 请求打开设备权限结果： " + usbDevice + ",result=" + result);
                if (result) {
                    open();
                }
            }
        });
    }

    void closeAll() {
        // Disconnects every enumerated device that is connected. A failure is printed and ends the
        // loop.
        ArrayList<UsbDevice> usbDevices;
        try {
            usbDevices = WCHUARTManager.getInstance().enumDevice();
            for (UsbDevice usbDevice : usbDevices) {
                if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
                    WCHUARTManager.getInstance().disconnect(usbDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerModemStatusCallback(UsbDevice usbDevice) {
        // Only logs. Modem line changes are logged on the main thread, and overrun, parity and
        // frame errors are logged with the library's count for that error type.
        try {
            WCHUARTManager.getInstance().registerModemStatusCallback(usbDevice, new IModemStatus() {
                @Override
                public void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i(TAG, "registerModemStatusCallback onOverrunError: " +
                                    "serialNumber=" + serialNumber + "," + "isDCDRaised=" + isDCDRaised + "," + "isDSRRaised=" + isDSRRaised + "," + "isCTSRaised=" + isCTSRaised + "," + "isRINGRaised=" + isRINGRaised);
                        }
                    });
                }

                @Override
                public void onOverrunError(int serialNumber) {
                    try {
                        int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.OVERRUN);
                        LogUtils.i(TAG, "registerModemStatusCallback onOverrunError: serialNumber=" + serialNumber + ",count=" + errorCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onParityError(int serialNumber) {
                    try {
                        int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.PARITY);
                        LogUtils.i(TAG, "registerModemStatusCallback onParityError: serialNumber=" + serialNumber + ",count=" + errorCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrameError(int serialNumber) {
                    try {
                        int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.FRAME);
                        LogUtils.i(TAG, "registerModemStatusCallback onFrameError: serialNumber=" + serialNumber + ",count=" + errorCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 接收设备返回数据的回调
     */
    private void registerDataCallback(UsbDevice usbDevice) {
        // Installs the single parser for every reply from this device. It copies the first size
        // bytes, then switches on command: identification 1–7, polling 11–13, base data 21–24,
        // settings 31–36 and 41–43, calibration 51–56 and 71–78, and reset 61. Replies are read as
        // Modbus RTU frames whose data start at index 3, after address, function code and byte
        // count.
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialNumber, byte[] bytes, int size) {
                    // Copied down to size bytes so parsing and the hex log see only this reply.
                    byte[] datas = new byte[size];
                    System.arraycopy(bytes, 0, datas, 0, size);
                    LogUtils.i(TAG, "callback data: " + command + "，" + size + "，" +
                            ByteArrayUtils.bytes2HexString(datas));
                    if (command == 1) {
                        // Eleven bytes is a reply to the three-register read: 3 header bytes, 6
                        // data bytes and 2 CRC bytes. Any other size is ignored and command stays
                        // 1.
                        if (size == 11) {
                            // The three registers are placed last to first, each keeping its own
                            // byte order, so data bytes d0..d5 become d4 d5 d2 d3 d0 d1 in the
                            // address.
                            byte[] macBytes = new byte[6];
                            macBytes[0] = datas[7];
                            macBytes[1] = datas[8];
                            macBytes[2] = datas[5];
                            macBytes[3] = datas[6];
                            macBytes[4] = datas[3];
                            macBytes[5] = datas[4];
                            String mac = ByteArrayUtils.bytes2HexString(macBytes);
                            // Spaces in the hex string become colons, forming the stored address
                            // text.
                            mac = mac.replace(" ", ":").trim();
                            tempMac = mac;
                            try {
                                // The next step reads register 0x0050, whose value selects the
                                // device type.
                                byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x0050);
                                command = 2;
                                int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                                if (write <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (command == 2) {
                        // Seven bytes is a one-register reply: 3 header bytes, 2 data bytes and 2
                        // CRC bytes. Other sizes are ignored.
                        if (size == 7) {
                            String deviceMac = tempMac;
                            int type = MathUtils.getInteger(datas[3], datas[4]);
                            DeviceType deviceType = TypeUtils.getType(type);
                            // An unknown type stops identification here with command still 2, so
                            // nothing is stored and polling never starts.
                            if (deviceType == null) {
                                Toast.makeText(MainActivity.this, R.string.text_unknow_device, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // A known address keeps its stored name and only gets a new update
                            // time. A new address is named by getAutoName, stored, and given a
                            // cache entry.
                            device = deviceDao.findByMac(deviceMac);
                            if (device == null) {
                                String autoName = "LS-" + deviceType.getName() + "-0";
                                int num = 1;
                                while (true) {
                                    if (num >= 10) {
                                        break;
                                    }
                                    String tempDefaultName = "LS-" + deviceType.getName() + "-0" + num;
                                    DeviceModel findDevice = deviceDao.findByName(tempDefaultName);
                                    if (findDevice == null) {
                                        break;
                                    }
                                    num++;
                                }
                                device = new DeviceModel();
                                autoName = getAutoName(deviceType);
                                device.setName(autoName);
                                device.setMac(deviceMac);
                                device.setType((byte) deviceType.getType());
                                device.setAddTime(System.currentTimeMillis());
                                device.setUpdateTime(System.currentTimeMillis());
                                deviceDao.create(device);
                                //添加到缓存
                                DeviceDataBean deviceData = new DeviceDataBean(device.getMac(), device.getType(), device.getMode(), device.getHold());
                                // The cache entry is created here so step 13 and the save paths
                                // find it under this address.
                                BaseUtils.usbDeviceDataMap.put(device.getMac(), deviceData);
                            } else {
                                device.setUpdateTime(System.currentTimeMillis());
                                deviceDao.update(device);
                            }
                            try {
                                // The next step reads register 0x0002 as the temperature mode
                                // flag.
                                byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x0002);
                                command = 3;
                                int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                                if (write <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (command == 3) {
                        // Any non-zero register value counts as mode 1. The database is written
                        // only when the mode changes.
                        int model = MathUtils.getInteger(datas[3], datas[4]);
                        int mode = model == 0 ? 0 : 1;
                        if (device.getTempMode() != mode) {
                            device.setTempMode(mode);
                            deviceDao.update(device);
                        }
                        try {
                            // The next step reads one register at 0x00AA for the firmware version.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, deviceDataArray[0]);
                            command = 4;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 4) {
                        // Built from three nibbles of the unsigned bytes: the low nibble of the
                        // first byte and the two nibbles of the second. For example, bytes 0x02 and
                        // 0x85 give 2.8.5.
                        String firmwareVersion = ((datas[3] & 0xFF) % 16) + "." + ((datas[4] & 0xFF) / 16) + "." + ((datas[4] & 0xFF) % 16);
                        device.setFirmwareVersion(firmwareVersion);
                        deviceDao.update(device);

                        try {
                            // The next step reads six registers from 0x00AE to 0x00B3 as hardware
                            // type text.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, deviceDataArray[1], 6);
                            command = 5;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 5) {
                        String hardwareType = "";
                        String temp = "";
                        byte b;
                        // Reads up to 12 bytes as characters and swaps each pair, so bytes 'B','A'
                        // give "AB". It stops at the first zero byte; if that byte is the second
                        // of a pair, the pair's first character is dropped.
                        for (int i = 0; i < 12; i++) {
                            b = datas[i + 3];
                            if (b == 0) {
                                break;
                            } else {
                                if (i % 2 == 0) {
                                    temp = (char) (b & 0xFF) + "";
                                } else {
                                    char c = (char) (b & 0xFF);
                                    hardwareType += (c + temp);
                                }
                            }
                        }
                        device.setHardwareType(hardwareType);
                        deviceDao.update(device);

                        try {
                            // The next step reads six registers from 0x00B4 as serial number text.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, deviceDataArray[2], 6);
                            command = 6;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 6) {
                        String hardwareSn = "";
                        String temp = "";
                        // Reads 10 bytes with the same pair swap. At the fifth pair (i = 8) the
                        // first byte is discarded, so only that pair's second character is
                        // appended. Unlike the type text, it does not stop on a zero byte.
                        for (int i = 0; i < 10; i++) {
                            char c = (char) (datas[i + 3] & 0xFF);
                            if (i % 2 == 0) {
                                if (i != 8) {
                                    temp = c + "";
                                } else {
                                    temp = "";
                                }
                            } else {
                                hardwareSn += (c + temp);
                            }
                        }
                        device.setHardwareSn(hardwareSn);
                        deviceDao.update(device);
                        // Type 6 reads one more register, 0x0049, before finishing; every other
                        // type finishes here.
                        if (device.getType() == 6) {
                            try {
                                byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x0049);
                                command = 7;
                                int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                                if (write <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Finishing identification: selectMac keys the cache for step 13,
                            // serialModel 1 lets the timer start polling, command 0 clears the
                            // step, and message 11 shows the device.
                            selectMac = device.getMac();
                            serialModel = 1;
                            command = 0;
                            handler.sendEmptyMessage(11);
                        }
                    } else if (command == 7) {
                        int result = MathUtils.getInteger(datas[3], datas[4]);
                        // The type-6 device's K is kept on the stored device for the info and
                        // calibration screens.
                        device.setK(result);
                        deviceDao.update(device);
                        // Finishes identification the same way as the non-type-6 branch of step 6.
                        selectMac = device.getMac();
                        serialModel = 1;
                        command = 0;
                        handler.sendEmptyMessage(11);
                    } else if (command == 11) {
                        try {
                            //主数据
                            byte[] mainData = new byte[4];
                            // The float spans two registers and is assembled with the second
                            // register's bytes first, each pair kept in order, before
                            // IEEE754Utils.bytesToSingle decodes it. Every float reply below uses
                            // the same order.
                            mainData[0] = datas[5];
                            mainData[1] = datas[6];
                            mainData[2] = datas[3];
                            mainData[3] = datas[4];

                            BigDecimal num1 = IEEE754Utils.bytesToSingle(mainData);
                            // Rounded half-up to four decimals before being stored as a float.
                            num1 = num1.setScale(4, BigDecimal.ROUND_HALF_UP);
                            MainActivity.this.mainData = num1.floatValue();
                            // For type 3 the reading is clamped to 0.01–999999, so 0.004 becomes
                            // 0.01 and 1200000 becomes 999999.
                            if (device.getType() == 3) {
                                if (MainActivity.this.mainData > 999999) {
                                    MainActivity.this.mainData = 999999;
                                } else if (MainActivity.this.mainData < 0.01) {
                                    MainActivity.this.mainData = 0.01f;
                                }
                            }

                            // Step 12 reads two registers from 0x0002 as the temperature.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0002, 2);
                            command = 12;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            // Parsing failures, such as a reply shorter than seven bytes, are
                            // rethrown unchecked on the callback thread. command keeps the value
                            // it had before the failure.
                            throw new RuntimeException(e);
                        }
                    } else if (command == 12) {
                        try {
                            //温度
                            byte[] temperatureData = new byte[4];
                            temperatureData[0] = datas[5];
                            temperatureData[1] = datas[6];
                            temperatureData[2] = datas[3];
                            temperatureData[3] = datas[4];

                            BigDecimal num2 = IEEE754Utils.bytesToSingle(temperatureData);
                            // Temperature is rounded half-up to one decimal.
                            num2 = num2.setScale(1, BigDecimal.ROUND_HALF_UP);
                            MainActivity.this.temperature = num2.floatValue();

                            // Step 13 reads two registers from 0x0080 as the battery level.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0080, 2);
                            command = 13;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 13) {
                        try {
                            //电量
                            byte[] batteryData = new byte[4];
                            batteryData[0] = datas[5];
                            batteryData[1] = datas[6];
                            batteryData[2] = datas[3];
                            batteryData[3] = datas[4];
                            BigDecimal num3 = IEEE754Utils.bytesToSingle(batteryData);
                            num3 = num3.setScale(1, BigDecimal.ROUND_HALF_UP);
                            // Battery is the float rounded to one decimal and then truncated to an
                            // int. So 87.96 becomes 88.0 and then 88, while 87.44 becomes 87.4 and
                            // then 87.
                            int battery = num3.intValue();

                            /**
                             * 添加到设备缓存
                             */
                            DeviceDataBean deviceData = BaseUtils.usbDeviceDataMap.get(selectMac);
                            // Nothing is cached or posted when no entry exists under selectMac,
                            // and lastUpdateTime is then left unchanged.
                            if (deviceData != null) {
                                long currentTime = System.currentTimeMillis();
                                // The displayed data changes in mode 1 only while ready is not 1,
                                // and in mode 2 only while hold is 0. Battery, signal flag, update
                                // time and the cache sample are refreshed in every case.
                                if (deviceData.getMode() == 1
                                        && deviceData.getReady() != 1) {
                                    deviceData.setData(mainData);
                                    deviceData.setTemperature(temperature);
                                } else if (deviceData.getMode() == 2) {
                                    if (deviceData.getHold() == 0) {
                                        deviceData.setData(mainData);
                                        deviceData.setTemperature(temperature);
                                    }
                                }
                                deviceData.setDataType((byte) 0);
                                deviceData.setBattle(battery);
                                deviceData.setSignalTag((byte) 1);
                                deviceData.setUpdateTime(currentTime);
                                deviceData.setStatus(1);
                                // The cache gets the newest reading even while the displayed value
                                // is held, and the automatic save checks this cache for emptiness.
                                deviceData.addCache(currentTime, mainData, temperature, 0);
                                handler.sendEmptyMessage(11);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", 201);
                                intent.putExtra("mac", selectMac);
                                // Posts command 201 with this address to the TaskService command
                                // receiver, then records the time that the handler's stall check
                                // compares against.
                                EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));
                                lastUpdateTime = System.currentTimeMillis();
                            }


                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 21) {
                        try {
                            // Base-data chain: the main reading is rounded to four decimals as in
                            // step 11, but without the type 3 clamp, and it is not cached.
                            byte[] tds = new byte[4];
                            tds[0] = datas[5];
                            tds[1] = datas[6];
                            tds[2] = datas[3];
                            tds[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(tds);
                            num1 = num1.setScale(4, BigDecimal.ROUND_HALF_UP);
                            mainData = num1.floatValue();

                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0002, 2);
                            command = 22;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 22) {
                        try {
                            byte[] temp = new byte[4];
                            temp[0] = datas[5];
                            temp[1] = datas[6];
                            temp[2] = datas[3];
                            temp[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(temp);
                            num1 = num1.setScale(1, BigDecimal.ROUND_HALF_UP);
                            temperature = num1.floatValue();

                            // Step 23 reads two registers from 0x0004 as the vo value.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0004, 2);
                            command = 23;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 23) {
                        try {
                            byte[] temp = new byte[4];
                            temp[0] = datas[5];
                            temp[1] = datas[6];
                            temp[2] = datas[3];
                            temp[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(temp);
                            num1 = num1.setScale(1, BigDecimal.ROUND_HALF_UP);
                            float vo = num1.floatValue();

                            // The map is rebuilt from this chain's three values, with k defaulting
                            // to 0. Type 6 first reads k from 0x0049 in step 24.
                            tempDataMap.clear();
                            tempDataMap.put("data", mainData);
                            tempDataMap.put("temp", temperature);
                            tempDataMap.put("vo", vo);
                            tempDataMap.put("k", 0);
                            if (device.getType() == 6) {
                                command = 24;
                                byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x0049);
                                int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                                if (write <= 0) {
                                    command = 0;
                                }
                            } else {
                                // Other types end the chain here: command goes to 0 and the 1011
                                // result is posted at once.
                                command = 0;
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", 1011);
                                for (Map.Entry<String, Object> item : tempDataMap.entrySet()) {
                                    System.out.println("方法五的key为：" + item.getKey() + ",value为：" + item.getValue());
                                    // Each value is cast to Number, which implements Serializable,
                                    // so it is added through putExtra's Serializable overload.
                                    intent.putExtra(item.getKey(), ((Number) item.getValue()));
                                }
                                EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 24) {
                        try {
                            // k is the raw value of register 0x0049. The chain then ends with the
                            // same 1011 post.
                            int k = MathUtils.getInteger(datas[3], datas[4]);
                            tempDataMap.put("k", k);
                            command = 0;
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 1011);
                            for (Map.Entry<String, Object> item : tempDataMap.entrySet()) {
                                System.out.println("方法五的key为：" + item.getKey() + ",value为：" + item.getValue());
                                intent.putExtra(item.getKey(), ((Number) item.getValue()));
                            }
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 31) {
                        try {
                            // Rate combines the two registers as second value × 256 + first value;
                            // for example, 1 and 44 give 300. It is posted as 10020 before the
                            // next read.
                            int rate = MathUtils.getInteger(datas[5], datas[6]) * 256 + MathUtils.getInteger(datas[3], datas[4]);
                            settingInfoMap.put("rate", rate);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 10020);
                            intent.putExtra("data", rate);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                            // Step 32 reads one register at 0x0016 as the address value.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x0016);
                            command = 32;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 32) {
                        try {
                            int addr = MathUtils.getInteger(datas[3], datas[4]);
                            settingInfoMap.put("addr", addr);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 10022);
                            intent.putExtra("data", addr);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                            // The slope is read from register 52 for device types 6 and above, and
                            // from register 50 for lower types.
                            int registerAddr = 52;
                            if (device.getType() < 6) {
                                registerAddr = 50;
                            }
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, registerAddr, 2);
                            command = 33;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 33) {
                        try {
                            //主数据
                            byte[] tempData = new byte[4];
                            tempData[0] = datas[5];
                            tempData[1] = datas[6];
                            tempData[2] = datas[3];
                            tempData[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(tempData);
                            // The float is scaled by 100 before rounding, so 0.9853 is reported as
                            // 98.53.
                            num1 = num1.multiply(BigDecimal.valueOf(100));
                            num1 = num1.setScale(4, BigDecimal.ROUND_HALF_UP);
                            float slope = num1.floatValue();
                            settingInfoMap.put("slope", slope);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 1050);
                            intent.putExtra("data", slope);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                            // Step 34 reads register 0x0017 as the temperature mode.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x0017);
                            command = 34;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 34) {
                        try {
                            int tempMode = MathUtils.getInteger(datas[3], datas[4]);
                            settingInfoMap.put("tempMode", tempMode);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 10023);
                            intent.putExtra("data", tempMode);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                            // Step 35 reads two registers from 0x0018 as the manual temperature
                            // float, the same registers step 41 writes.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0018, 2);
                            command = 35;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 35) {
                        try {
                            //主数据
                            byte[] tempData = new byte[4];
                            tempData[0] = datas[5];
                            tempData[1] = datas[6];
                            tempData[2] = datas[3];
                            tempData[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(tempData);
                            num1 = num1.setScale(4, BigDecimal.ROUND_HALF_UP);
                            float temp = num1.floatValue();
                            settingInfoMap.put("manualTemp", temp);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 10024);
                            intent.putExtra("data", temp);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                            // Step 36 reads register 0x004C, the shutdown time register that
                            // writeSettingData writes.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegister(slave, 0x004C);
                            command = 36;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 36) {
                        try {
                            // Last step of the settings chain; command is left at 36 after the
                            // post.
                            int time = MathUtils.getInteger(datas[3], datas[4]);
                            settingInfoMap.put("shutdownTime", time);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 10076);
                            intent.putExtra("data", time);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 41) {
                        try {
                            // Only in temperature mode 0 (manual) is the manual temperature
                            // written to 0x0018 before the confirm write. Mode 1 (automatic) goes
                            // straight to writing 0x0037 to 0x004E.
                            if (settingBean.getTempMode() == 0) {
                                int[] values = new int[2];
                                byte[] tempBytes = IEEE754Utils.singleToBytes(settingBean.getManualTemp());
                                // The float's bytes are split into two register values with bytes
                                // 2–3 first, the reverse of the word order the read steps
                                // reassemble.
                                values[0] = MathUtils.getInteger(tempBytes[2], tempBytes[3]);
                                values[1] = MathUtils.getInteger(tempBytes[0], tempBytes[1]);
                                byte[] bytes1 = modbusRtuMaster.writeHoldingRegisters(slave, 0x0018, 2, values);
                                command = 42;
                                int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                                if (write <= 0) {
                                    command = 0;
                                    return;
                                }
                            } else {
                                byte[] bytes1 = modbusRtuMaster.writeSingleRegister(slave, 0x004E, 0x0037);
                                command = 43;
                                int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                                if (write <= 0) {
                                    command = 0;
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 42) {
                        try {
                            byte[] bytes1 = modbusRtuMaster.writeSingleRegister(slave, 0x004E, 0x0037);
                            command = 43;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 43) {
                        try {
                            // Posts 2001 once the confirm write is answered; command stays 43.
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 2001);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 51) {
                        try {
                            // Second half of the calibration write: calBean's vo values go to the
                            // matching register pair of calWriteVoArray, and step 52 then posts
                            // 30000 with data 0.
                            byte[] bytes1 = modbusRtuMaster.writeHoldingRegisters(slave, calWriteVoArray[calBean.getIndex() - 1], 2, calBean.getVoDatas());
                            command = 52;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 52) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 30000);
                            intent.putExtra("data", 0);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 75) {
                        try {
                            // Type 6 calibration writes 0 to register 0x0028 instead of the vo
                            // values. Step 78 then posts 30000 without data.
                            byte[] bytes1 = modbusRtuMaster.writeSingleRegister(slave, 0x0028, 0x0000);
                            command = 78;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 73) {
                        // Posts 30000 without data once the 0x003A write is answered.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        intent.putExtra("command", 30000);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                    } else if (command == 76) {
                        try {
                            // Step 77 reads the slope float from 0x0034 and posts it, multiplied
                            // by 100, as the 30000 data. Step 76 is reached from operate 2 with
                            // type 6.
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0034, 2);
                            command = 77;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 77) {
                        //主数据
                        byte[] temp = new byte[4];
                        temp[0] = datas[5];
                        temp[1] = datas[6];
                        temp[2] = datas[3];
                        temp[3] = datas[4];
                        BigDecimal num1 = IEEE754Utils.bytesToSingle(temp);
                        num1 = num1.multiply(BigDecimal.valueOf(100));
                        num1 = num1.setScale(4, BigDecimal.ROUND_HALF_UP);
                        float slope = num1.floatValue();
                        settingInfoMap.put("slope", slope);

                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        intent.putExtra("command", 30000);
                        intent.putExtra("data", slope);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                    } else if (command == 78) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        intent.putExtra("command", 30000);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                    } else if (command == 53) {
                        try {
                            byte[] bytes1 = modbusRtuMaster.writeSingleRegister(slave, 0x004E, 0x0037);
                            command = 54;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 54) {
                        try {
                            // Blocks the callback thread for 1000 ms before reading the slope from
                            // 0x0032, so no other reply is handled during the wait.
                            ThreadUtils.sleep(1000);
                            byte[] bytes1 = modbusRtuMaster.readHoldingRegisters(slave, 0x0032, 2);
                            command = 55;
                            int write = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, bytes1, bytes1.length, 2000);
                            if (write <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 55) {
                        try {
                            byte[] temp = new byte[4];
                            temp[0] = datas[5];
                            temp[1] = datas[6];
                            temp[2] = datas[3];
                            temp[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(temp);
                            num1 = num1.multiply(BigDecimal.valueOf(100));
                            num1 = num1.setScale(4, BigDecimal.ROUND_HALF_UP);
                            // Unlike step 77, this slope is only posted and is not kept in
                            // settingInfoMap.
                            float slope = num1.floatValue();

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 30000);
                            intent.putExtra("data", slope);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 56) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 30000);
                            // Posts the data as the float 0.0f, whereas step 52 posts the int 0,
                            // so the extra's type differs between the two 30000 results.
                            intent.putExtra("data", 0.0f);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 61) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            // Posts 1003 once the reset write to 0x004F is answered.
                            intent.putExtra("command", 1003);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 71) {
                        try {
                            DeviceDataBean deviceData = BaseUtils.usbDeviceDataMap.get(selectMac);
                            byte[] temp = new byte[4];
                            temp[0] = datas[5];
                            temp[1] = datas[6];
                            temp[2] = datas[3];
                            temp[3] = datas[4];
                            BigDecimal num1 = IEEE754Utils.bytesToSingle(temp);
                            // Rounded to the cached entry's decimal count, which requires a cache
                            // entry under selectMac.
                            num1 = num1.setScale(deviceData.getDecimalCount(), BigDecimal.ROUND_HALF_UP);
                            float phData = num1.floatValue();

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", 30006);
                            intent.putExtra("data", phData);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 72) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        // Posts 30011 once the 0x4D write is answered.
                        intent.putExtra("command", 30011);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                    } else if (command == 74) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        // Posts 30013 once the 0x004E write from command 30012 is answered.
                        intent.putExtra("command", 30013);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                    }
                }
            });
        } catch (Exception e) {
            // If registering fails, the message is printed and command is reset to 0.
            System.out.println(e.getMessage());
            command = 0;
        }
    }


    private String getAutoName(DeviceType deviceType) {
        // Tries suffixes from the shared num upward, padding values below 10 with a zero, and
        // returns the first name findByName does not know; num ends one past the chosen suffix.
        // For example, with num 1 and 'LS-<name>-01' taken, it tries 02, returns it if free and
        // leaves num at 3. If num reaches 100 without a free name, the bare prefix 'LS-<name>-' is
        // returned.
        String tempName = nameTitle + deviceType.getName() + "-";
        int temp = num;
        while (num < 100) {
            tempName += (temp < 10 ? "0" : "") + temp;
            if (deviceDao.findByName(tempName) == null) {
                num++;
                break;
            }
            num++;
            temp = num;
            tempName = nameTitle + deviceType.getName() + "-";
        }
        return tempName;
    }
}
