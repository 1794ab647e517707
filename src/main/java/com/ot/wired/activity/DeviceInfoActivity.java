/*
 * Detail screen of one wired device, chosen by the mac extra. It is the way into the device
 * screens, so it pauses the wired home's poll (MainActivity.serialModel 1 becomes 2; the home's
 * onResume turns it back to 1) and their requests have the line to themselves. It shows the
 * stored name, address and type with the reading cached when it opened. On opening it asks for
 * the instrument's settings (command 1000) and fills the rows from the replies 10020 to 10076;
 * the temperature mode (0 manual, 1 automatic) is only shown, and so is the manual temperature
 * unless the mode read is 0. Changes to the manual temperature or shutdown time go out at once as
 * command 2000 with that mode, and the reset row sends 1002.
 * Each request shows a waiting dialog and has a 10 s timeout that its reply removes. The buttons
 * open the calibration and hardware information screens.
 */
package com.ot.wired.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gw.util.android.android.ClickUtils;
import com.ot.activity.DeviceHardwareInfoActivity;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.oem.iletx.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceInfoActivity extends BaseActivity {

    /**
     * The same string serves as the Intent action and as the event cmd. dealCommand drops any
     * event whose cmd differs, so replies must carry it.
     */
    private static final String ACTION = "android.intent.action.main.BaseReceiver";
    /**
     * Shutdown times offered by the dialog, in minutes.
     */
    private static final int[] SHUTDOWN_TIMES = new int[]{0, 20, 60, 120};

    /**
     * This handler is created with the activity, on the main thread, and runs the three timeout
     * tasks there. onDestroy clears it so that no task fires after the screen is gone.
     */
    private final Handler delayHandler = new Handler();
    private DeviceModel device;
    /**
     * This is null when the stored type code is outside 1 to 6; the views then show blanks for the
     * type and unit.
     */
    private DeviceType deviceType;

    /**
     * Current settings of the instrument: the defaults command 2000 assumes until the read
     * replies replace them.
     */
    private int tempMode = 1;
    private int shutdownTime = 20;
    /**
     * The manual temperature is kept in ℃ whatever unit is on display.
     */
    private float manualTemp = 25.0f;

    /**
     * Values of the last command 2000, taken over when its 2001 reply arrives.
     */
    private int pendingShutdownTime;
    private float pendingManualTemp;

    private ImageButton backButton;
    private TextView mainDataTextView;
    private TextView dataUnitTextView;
    private TextView tempTextView;
    private TextView rateTextView;
    private TextView addrTextView;
    private TextView slopeTextView;
    private TextView tempModeTextView;
    private TextView manualTempTextView;
    private TextView shutdownTimeTextView;
    private View manualTempView;
    private View shutdownTimeView;
    private View resetView;
    private Button calButton;
    private Button infoButton;

    /**
     * This runs if no 10076 reply arrives within 10 s of readSetting. Values that arrived before
     * then stay on screen.
     */
    private final Runnable readTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissWaitingDialog();
            showResultDialog(getString(R.string.tip_read_config_timeout));
        }
    };

    /**
     * On timeout the pending values are never applied, so the rows keep the last confirmed
     * settings.
     */
    private final Runnable saveTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissWaitingDialog();
            showResultDialog(getString(R.string.tip_save_config_timeout));
        }
    };

    private final Runnable resetTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissWaitingDialog();
            showResultDialog(getString(R.string.text_reset_timeout));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        // Returning right after finish skips binding the views. dealCommand's null check on device
        // covers events that reach such a screen.
        String mac = getIntent().getStringExtra("mac");
        if (mac == null) {
            finish();
            return;
        }
        device = new DeviceDao(this).findByMac(mac);
        if (device == null) {
            finish();
            return;
        }
        deviceType = TypeUtils.getType(device.getType());
        // Only the value 1 is changed to 2; any other mode is left as it is.
        if (MainActivity.serialModel == 1) {
            MainActivity.serialModel = 2;
        }

        titleView = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.ib_back);
        TextView nameTextView = findViewById(R.id.tv_name);
        TextView macTextView = findViewById(R.id.tv_mac);
        TextView typeTextView = findViewById(R.id.tv_type);
        mainDataTextView = findViewById(R.id.tv_main_data);
        dataUnitTextView = findViewById(R.id.tv_data_unit);
        tempTextView = findViewById(R.id.tv_temp);
        rateTextView = findViewById(R.id.tv_rate);
        addrTextView = findViewById(R.id.tv_addr);
        slopeTextView = findViewById(R.id.tv_slope);
        tempModeTextView = findViewById(R.id.tv_temp_mode);
        manualTempTextView = findViewById(R.id.tv_manual_temp);
        shutdownTimeTextView = findViewById(R.id.tv_shutdown_time);
        manualTempView = findViewById(R.id.view_manual_temp);
        shutdownTimeView = findViewById(R.id.view_shutdown_time);
        resetView = findViewById(R.id.view_reset);
        calButton = findViewById(R.id.bt_cal);
        infoButton = findViewById(R.id.bt_info);

        nameTextView.setText(device.getName());
        macTextView.setText(device.getMac());
        typeTextView.setText(deviceType == null ? "" : deviceType.getName());
        dataUnitTextView.setText(deviceType == null ? "" : deviceType.getUnit());
        // The reading is shown only here; nothing later in this screen calls refreshData again.
        refreshData();

        backButton.setOnClickListener(this);
        manualTempView.setOnClickListener(this);
        shutdownTimeView.setOnClickListener(this);
        resetView.setOnClickListener(this);
        calButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        // The read starts last, once every view it writes into has been bound.
        readSetting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending timeout task and message on this handler.
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the cached reading of this device, or dashes when there is none yet (updateTime
     * stays 0 until the first reading).
     */
    private void refreshData() {
        DeviceDataBean data = BaseUtils.usbDeviceDataMap.get(device.getMac());
        if (data == null || data.getUpdateTime() == 0) {
            mainDataTextView.setText("--");
            tempTextView.setText("--");
            return;
        }
        // For example, a data value of 7.0f with decimalCount 2 is shown as "7.00".
        mainDataTextView.setText(BaseUtils.getFormatData(data.getData(), data.getDecimalCount()));
        // For example, 25.0 ℃ is shown as "77.0℉" when the unit setting is 2.
        tempTextView.setText(TemperatureUtils.getTempStr(data.getTemperature()));
    }

    private void post(Intent intent) {
        intent.setAction(ACTION);
        EventBus.getDefault().post(new CommonMessageEvent(ACTION, intent));
    }

    private void readSetting() {
        showWaitingDialog(getString(R.string.tip_read_config));
        // The timeout is scheduled before the request goes out, so that a reply delivered during
        // post can still remove it.
        delayHandler.postDelayed(readTimeoutTask, 10 * 1000);
        Intent intent = new Intent();
        intent.putExtra("command", 1000);
        post(intent);
    }

    /**
     * Sends all three settings, the changed one among them and the mode as read, as command 2000.
     */
    private void saveSetting(int newShutdownTime, float newManualTemp) {
        // The new values are stored before posting, and only the 2001 reply copies them into
        // shutdownTime and manualTemp.
        pendingShutdownTime = newShutdownTime;
        pendingManualTemp = newManualTemp;
        showWaitingDialog(getString(R.string.tip_save_config));
        // The old task is removed first, so a second save keeps just one timeout, restarted at 10
        // s.
        delayHandler.removeCallbacks(saveTimeoutTask);
        delayHandler.postDelayed(saveTimeoutTask, 10 * 1000);
        Intent intent = new Intent();
        intent.putExtra("command", 2000);
        // If the read never answered, this is still the default 1.
        intent.putExtra("tempMode", tempMode);
        intent.putExtra("shutdownTime", newShutdownTime);
        intent.putExtra("manualTemp", newManualTemp);
        post(intent);
    }

    private String getTempModeText(int mode) {
        return getString(mode == 0 ? R.string.text_manual : R.string.text_auto);
    }

    private String getShutdownTimeText(int minutes) {
        if (minutes == 0) {
            return getString(R.string.text_never_power_off);
        } else if (minutes == 20) {
            return getString(R.string.text_20_minutes);
        } else if (minutes == 60) {
            return getString(R.string.text_1_hour);
        } else if (minutes == 120) {
            return getString(R.string.text_2_hour);
        }
        // Any time outside the four offered ones is shown as a bare number, for example 45 gives
        // "45".
        return String.valueOf(minutes);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly, as judged by ClickUtils, are ignored.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backButton) {
            finish();
        } else if (v == calButton) {
            Intent intent = new Intent(this, DeviceCalManualActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
        } else if (v == infoButton) {
            Intent intent = new Intent(this, DeviceHardwareInfoActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
        } else if (v == manualTempView && tempMode == 0) {
            // This dialog opens only in manual mode (0). In automatic mode a tap on this row does
            // nothing.
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_temp, null);
            final EditText editText = dialogView.findViewById(R.id.et_temp);
            // The stored ℃ value is shown in the display unit, for example 25.0 becomes "77.0"
            // when ℉ is selected.
            editText.setText(String.valueOf(TemperatureUtils.getTemp(manualTemp)));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.text_input_manual_temp)
                    .setView(dialogView)
                    .setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            float temp;
                            try {
                                // Blank or non-numeric input shows a toast and returns, so nothing
                                // is sent.
                                temp = Float.parseFloat(editText.getText().toString().trim());
                            } catch (NumberFormatException e) {
                                Toast.makeText(DeviceInfoActivity.this, R.string.text_input_correct_temp, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The entry is in the displayed unit; the instrument keeps Celsius.
                            if (TemperatureUtils.tempUnit == 2) {
                                // For example, an entry of 77 ℉ becomes (77 - 32) / 1.8 = 25.0 ℃.
                                temp = (temp - 32) / 1.8f;
                            }
                            // The current shutdown time is sent unchanged, together with the new
                            // temperature.
                            saveSetting(shutdownTime, temp);
                        }
                    })
                    .setNegativeButton(R.string.text_cancel, null)
                    .show();
        } else if (v == shutdownTimeView) {
            String[] items = new String[SHUTDOWN_TIMES.length];
            // If the instrument's time is not one of the four offered, checked stays -1 and no
            // item is preselected.
            int checked = -1;
            for (int i = 0; i < SHUTDOWN_TIMES.length; i++) {
                items[i] = getShutdownTimeText(SHUTDOWN_TIMES[i]);
                if (SHUTDOWN_TIMES[i] == shutdownTime) {
                    checked = i;
                }
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.text_power_off_time)
                    .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which indexes SHUTDOWN_TIMES directly because items was built in the
                            // same order.
                            saveSetting(SHUTDOWN_TIMES[which], manualTemp);
                        }
                    })
                    .setNegativeButton(R.string.text_cancel, null)
                    .show();
        } else if (v == resetView) {
            showConfirmDialog(getString(R.string.text_reset_cal), getString(R.string.text_confirm),
                    getString(R.string.text_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing any older reset timeout first keeps only one timeout
                            // running, restarted at 10 s.
                            showWaitingDialog(getString(R.string.text_operating));
                            delayHandler.removeCallbacks(resetTimeoutTask);
                            delayHandler.postDelayed(resetTimeoutTask, 10 * 1000);
                            Intent intent = new Intent();
                            intent.putExtra("command", 1002);
                            post(intent);
                        }
                    });
        }
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, where the views are updated and
     * delayHandler's tasks run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        dealCommand(event.getIntent(), event.getCmd());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        dealCommand(event.getIntent(), event.getCmd());
    }

    /**
     * Handles the replies; the request codes this screen posts itself match no branch.
     */
    private void dealCommand(Intent intent, String cmd) {
        // A screen closed in onCreate has no device and ignores every event.
        if (intent == null || device == null) {
            return;
        }
        if (!ACTION.equals(cmd)) {
            return;
        }
        // A missing command extra reads as 0, which matches no branch.
        int command = intent.getIntExtra("command", 0);
        if (command == 10020) {
            rateTextView.setText(String.valueOf(intent.getIntExtra("data", 0)));
        } else if (command == 10022) {
            addrTextView.setText(String.valueOf(intent.getIntExtra("data", 0)));
        } else if (command == 1050) {
            // For example, a slope of 98.456 is shown as "98.46%".
            slopeTextView.setText(String.format("%.2f", intent.getFloatExtra("data", 0)) + "%");
        } else if (command == 10023) {
            // The mode read here decides whether the manual temperature row opens its dialog and
            // what command 2000 sends.
            tempMode = intent.getIntExtra("data", 0);
            tempModeTextView.setText(getTempModeText(tempMode));
        } else if (command == 10024) {
            // The value is kept in ℃ and converted only for display.
            manualTemp = intent.getFloatExtra("data", 0);
            manualTempTextView.setText(TemperatureUtils.getTempStr(manualTemp));
        } else if (command == 10076) {
            // Last reply of the settings read.
            shutdownTime = intent.getIntExtra("data", 0);
            shutdownTimeTextView.setText(getShutdownTimeText(shutdownTime));
            // Only this reply ends the read, so the read timeout still fires if just this reply is
            // lost, even when the others arrived.
            delayHandler.removeCallbacks(readTimeoutTask);
            dismissWaitingDialog();
        } else if (command == 2001) {
            delayHandler.removeCallbacks(saveTimeoutTask);
            dismissWaitingDialog();
            // Whichever values the latest saveSetting stored are applied here, since no check ties
            // this reply to a particular request.
            shutdownTime = pendingShutdownTime;
            manualTemp = pendingManualTemp;
            manualTempTextView.setText(TemperatureUtils.getTempStr(manualTemp));
            shutdownTimeTextView.setText(getShutdownTimeText(shutdownTime));
            Toast.makeText(this, R.string.tip_save_config_success, Toast.LENGTH_SHORT).show();
        } else if (command == 1003) {
            // Removing the timeout keeps the timeout message from following the success toast.
            delayHandler.removeCallbacks(resetTimeoutTask);
            dismissWaitingDialog();
            Toast.makeText(this, R.string.text_reset_success, Toast.LENGTH_SHORT).show();
        }
    }
}
