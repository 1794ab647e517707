/*
 * Automatic calibration of a type-1 (pH) device chosen by the mac extra. On opening it reads the
 * instrument's five default calibration points one at a time (command 30005, replies 30006) and
 * then calibrates against them in order instead of asking for each point's value. Otherwise it
 * follows the manual calibration screen: start prepares point 1 and polls readings (1010/1011),
 * start is enabled once the readings are stable, the next start press calibrates the point with
 * the newest reading (30001 operate 1), next moves to the following point, save stores the
 * calibration (30001 operate 2) and shows the result, and reset (30010/30011) closes the screen.
 * calOperate records which command is pending, so cmdTimeoutTask can report the matching failure.
 */
package com.ot.activity.connected;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.MathUtils;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.PhDataLog;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.oem.iletx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All state is touched on the main thread: timer ticks pass through handler, and both
 * subscriptions are delivered on the main thread. Fields need no locking for that reason.
 */
public class DeviceCalActivity extends BaseActivity {

    /**
     * The same string is the intent action and the event's command key, and dealCommand drops
     * events whose key differs. Requests and replies must both use it.
     */
    private static final String ACTION = "android.intent.action.main.BaseReceiver";
    /**
     * Sizes every per-point array and bounds calIndex and readDefaultIndex. The id tables in
     * onCreate hold exactly five ids each, so a new value needs matching layout ids.
     */
    private static final int POINTS = 5;
    /**
     * Polling interval in milliseconds; the first read request goes out 500 ms after the prompt is
     * confirmed.
     */
    private static final int PERIOD = 1000;

    /**
     * Created with no looper argument while the activity is constructed on the main thread. Its
     * runnables (the timeouts and the delayed reset) therefore run on the main thread.
     */
    private final Handler delayHandler = new Handler();
    private DeviceModel device;
    /**
     * 1-based number of the point being calibrated; 0 before start.
     */
    private int calIndex = 0;
    private int calOperate = 0; //0：空闲,1：正在校准,2：正在保存校准值,3：正在读取默认校准值,4：正在重置
    /**
     * Readings of the current point, newest first.
     */
    private final List<PhDataLog> logList = new ArrayList<PhDataLog>();
    private String nameTitle = "";
    private String valueTitle = "";
    /**
     * 1-based index of the default value requested last.
     */
    private int readDefaultIndex = 1;
    /**
     * Slot i holds the default of point i + 1. It is sent as the reference value when that point
     * is calibrated and is stored as ph2 on each of its readings.
     */
    private final float[] defaultDataArray = new float[POINTS];
    /**
     * True once all five default values have been read.
     */
    private boolean isDefaultRead = false;
    /**
     * The first start press after the defaults are read sets this; each later start press
     * calibrates instead.
     */
    private boolean isStart = false;
    private boolean isCalFinish = false; //true:当前点已校准完成

    private ImageButton backImageButton;
    private ImageButton switchButton;
    private ImageButton startButton;
    private ImageButton nextButton;
    private ImageButton okButton;
    private ImageButton cancelButton;
    private ImageButton modelButton;
    private TextView temperatureTextView;
    private final View[] calViews = new View[POINTS];
    private final TextView[] numTextViews = new TextView[POINTS];
    private final TextView[] phTextViews = new TextView[POINTS];
    private final TextView[] voltageTextViews = new TextView[POINTS];
    private final TextView[] statusTextViews = new TextView[POINTS];
    private final ImageView[] readImageViews = new ImageView[POINTS];
    private final ImageView[] checkImageViews = new ImageView[POINTS];

    /**
     * One runnable serves every command, and each successful reply removes it. It shows the
     * failure text matching calOperate, then returns to idle and rewinds readDefaultIndex. With
     * calOperate 0 it only resets.
     */
    private final Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (calOperate == 1) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.tip_cal_fail));
            } else if (calOperate == 2) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_save_timeout));
            } else if (calOperate == 3) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_read_fail));
            } else if (calOperate == 4) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_operate_fail));
            }
            // A later start press before the defaults are complete reads again from point 1.
            readDefaultIndex = 1;
            calOperate = 0;
        }
    };

    /**
     * A cancelled Timer cannot be scheduled again, so promptPoint replaces this object instead of
     * rescheduling it.
     */
    private Timer readTimer = new Timer();

    /**
     * Timer tasks run on the timer's own thread. This handler moves each tick to the main thread
     * before a read request is posted.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                sendReadCommand();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_cal_manual);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        // Without a mac or a stored device the screen closes before any view is bound, so click
        // handlers can use device without a check.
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

        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.text_device_auto_cal);
        backImageButton = findViewById(R.id.ib_back);
        switchButton = findViewById(R.id.ib_switch);
        modelButton = findViewById(R.id.ib_model);
        startButton = findViewById(R.id.ib_start);
        nextButton = findViewById(R.id.ib_next);
        okButton = findViewById(R.id.ib_ok);
        cancelButton = findViewById(R.id.ib_cancel);
        temperatureTextView = findViewById(R.id.tv_temperature);
        TextView temperatureUnitTextView = findViewById(R.id.tv_temperature_unit);
        // Only tempUnit 2 shows Fahrenheit; any other value shows Celsius.
        temperatureUnitTextView.setText(TemperatureUtils.tempUnit == 2 ? "℉" : "℃");

        // Each table lists the views of points 1 to 5 in order, so index i in every view array
        // refers to the same row.
        int[] calIds = {R.id.view_cal1, R.id.view_cal2, R.id.view_cal3, R.id.view_cal4, R.id.view_cal5};
        int[] numIds = {R.id.tv_num1, R.id.tv_num2, R.id.tv_num3, R.id.tv_num4, R.id.tv_num5};
        int[] phIds = {R.id.tv_ph1, R.id.tv_ph2, R.id.tv_ph3, R.id.tv_ph4, R.id.tv_ph5};
        int[] voltageIds = {R.id.tv_voltage1, R.id.tv_voltage2, R.id.tv_voltage3, R.id.tv_voltage4, R.id.tv_voltage5};
        int[] statusIds = {R.id.tv_status1, R.id.tv_status2, R.id.tv_status3, R.id.tv_status4, R.id.tv_status5};
        int[] readIds = {R.id.iv_ready1, R.id.iv_ready2, R.id.iv_ready3, R.id.iv_ready4, R.id.iv_ready5};
        int[] checkIds = {R.id.iv_check1, R.id.iv_check2, R.id.iv_check3, R.id.iv_check4, R.id.iv_check5};

        // For an unknown type both titles stay empty, and the rows show bare numbers.
        DeviceType deviceType = TypeUtils.getType(device.getType());
        if (deviceType != null) {
            nameTitle = deviceType.getName() + "：";
            valueTitle = deviceType.getDataUnit() + "：";
        }
        for (int i = 0; i < POINTS; i++) {
            calViews[i] = findViewById(calIds[i]);
            numTextViews[i] = findViewById(numIds[i]);
            phTextViews[i] = findViewById(phIds[i]);
            voltageTextViews[i] = findViewById(voltageIds[i]);
            statusTextViews[i] = findViewById(statusIds[i]);
            readImageViews[i] = findViewById(readIds[i]);
            checkImageViews[i] = findViewById(checkIds[i]);
            phTextViews[i].setText(nameTitle);
            voltageTextViews[i].setText(valueTitle);
        }

        // Next and save stay disabled until a calibrate reply (30000 with calOperate 1) enables
        // them.
        nextButton.setEnabled(false);
        okButton.setEnabled(false);
        modelButton.setVisibility(View.VISIBLE);

        backImageButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        // Default reading starts at once. Until it completes, start presses only retry it.
        readDefaultIndex = 1;
        sendReadDefaultData();
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are dropped, so a double press cannot send a command twice.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backImageButton) {
            finish();

        } else if (v == modelButton) {
            // Switches to the manual screen for the same device and closes this one. The button is
            // hidden and disabled once calibration starts.
            Intent intent = new Intent(this, DeviceCalManualActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
            finish();

        } else if (v == startButton) {
            if (!isDefaultRead) {
                // Without the default values there is nothing to calibrate against: read again.
                if (calOperate != 3) {
                    readDefaultIndex = 1;
                    sendReadDefaultData();
                }
            } else if (!isStart) {
                isStart = true;
                modelButton.setVisibility(View.GONE);
                modelButton.setEnabled(false);
                switchButton.setEnabled(false);
                okButton.setEnabled(false);
                // Start stays disabled until updateCalView finds the readings stable.
                startButton.setEnabled(false);
                startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                calIndex = 1;
                promptPoint();
            } else if (!logList.isEmpty()) {
                // Index 0 is the newest reading, because updateCalView inserts at the front.
                PhDataLog log = logList.get(0);
                showWaitingDialog(getString(R.string.tip_caling));
                // The 10 s timeout reports a calibration failure if no 30000 reply arrives.
                delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);
                calOperate = 1;
                // Polling stops here and is restarted only by the next promptPoint.
                readTimer.cancel();

                // Each float is turned into four bytes. Bytes 2 and 3 form the first int of each
                // pair and bytes 0 and 1 the second, for both the reference value and the
                // reading's vo.
                byte[] phs = IEEE754Utils.singleToBytes(defaultDataArray[calIndex - 1]);
                byte[] vas = IEEE754Utils.singleToBytes(log.getVo());
                Intent intent = new Intent();
                intent.setAction(ACTION);
                intent.putExtra("command", 30001);
                intent.putExtra("operate", 1);// 校准
                intent.putExtra("index", calIndex);
                intent.putExtra("phDatas", new int[]{MathUtils.getInteger(phs[2], phs[3]),
                        MathUtils.getInteger(phs[0], phs[1])});
                intent.putExtra("voDatas", new int[]{MathUtils.getInteger(vas[2], vas[3]),
                        MathUtils.getInteger(vas[0], vas[1])});
                EventBus.getDefault().post(new CommonMessageEvent(ACTION, intent));
            }

        } else if (v == nextButton) {
            // Next is enabled only while calIndex < POINTS, so calIndex never passes 5 here.
            okButton.setEnabled(false);
            nextButton.setEnabled(false);
            calIndex++;
            isCalFinish = false;
            promptPoint();

        } else if (v == okButton) {
            calOperate = 2;  //标记为保存校准值
            readTimer.cancel();
            Intent intent = new Intent();
            intent.setAction(ACTION);
            intent.putExtra("command", 30001);
            intent.putExtra("operate", 2);//保存校准值
            // With the current point calibrated, its own index is sent; otherwise the point before
            // it. For example, calIndex 3 sends 3 or 2.
            intent.putExtra("index", isCalFinish ? calIndex : calIndex - 1);
            intent.putExtra("type", device.getType());
            EventBus.getDefault().post(new CommonMessageEvent(ACTION, intent));
            showWaitingDialog(getString(R.string.text_saving));
            // If no 30000 reply comes within 10 s, the save-timeout message is shown.
            delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);

        } else if (v == cancelButton) {
            readTimer.cancel();
            showWaitingDialog(getString(R.string.text_operating));
            // The reset goes out after a second, posted so that the waiting dialog can be drawn.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // calOperate becomes 4 only when the reset is actually sent, so the timeout
                    // armed in the same run reports an operate failure.
                    calOperate = 4;//重置标记
                    Intent intent = new Intent();
                    intent.setAction(ACTION);
                    intent.putExtra("command", 30010);
                    EventBus.getDefault().post(new CommonMessageEvent(ACTION, intent));
                    delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);// 10秒超时
                }
            }, 1000);
        }
    }

    /**
     * Marks row calIndex as current with its default value and, once the user confirms the
     * prompt, starts polling readings on a new Timer.
     */
    private void promptPoint() {
        // calIndex is 1-based; the view arrays are 0-based.
        int i = calIndex - 1;
        calViews[i].setBackgroundColor(getResources().getColor(R.color.colorMain));
        numTextViews[i].setBackground(getResources().getDrawable(R.drawable.tag_shape));
        phTextViews[i].setText(nameTitle + defaultDataArray[i]);
        // The old timer and history are discarded so readings taken at the previous point do not
        // count toward this point's stability.
        readTimer.cancel();
        logList.clear();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt cannot be cancelled, so polling starts only after the user confirms.
        builder.setCancelable(false);
        builder.setTitle(R.string.text_cal_prompt);
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new Timer is needed because the old one was cancelled, and cancelled timers
                // reject schedule.
                readTimer = new Timer();
                readTimer.schedule(new TimerTask() {
                    public void run() {
                        handler.sendEmptyMessage(1);
                    }
                }, 500, PERIOD);
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling and removes a pending timeout after the screen is gone.
        readTimer.cancel();
        delayHandler.removeCallbacks(cmdTimeoutTask);
    }

    /**
     * Both event types go through the same handling.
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
     * 处理命令返回; the request codes this screen posts itself match no branch.
     */
    private void dealCommand(Intent mIntent, String mAction) {
        // Events under any other action are ignored, as is everything if no device was loaded.
        if (device == null || !ACTION.equals(mAction)) {
            return;
        }
        // A missing command extra reads as 0, which matches no branch.
        int command = mIntent.getIntExtra("command", 0);
        if (command == 1011) {
            // Readings that arrive before start (calIndex 0) are dropped.
            if (calIndex < 1 || calIndex > POINTS) {
                return;
            }
            updateCalView(new PhDataLog(mIntent.getFloatExtra("data", 0),
                    mIntent.getFloatExtra("temp", 0), mIntent.getFloatExtra("vo", 0)));

        } else if (command == 30006) {//读默认校准点返回
            // The reply carries no index, so it is stored under readDefaultIndex, the index
            // requested last. Replies must come back in request order, and strays are ignored when
            // no read is pending.
            if (calOperate != 3) {
                return;
            }
            float data = mIntent.getFloatExtra("data", 0);
            int index = readDefaultIndex;
            if (index >= 1 && index <= POINTS) {
                defaultDataArray[index - 1] = data;
                phTextViews[index - 1].setText(nameTitle + data);
            }
            // On the fifth reply the chain ends and the single 15 s timeout is removed. Otherwise
            // the next index is requested without arming a new timeout, because
            // sendReadDefaultData arms one only for index 1.
            if (index >= POINTS) {
                isDefaultRead = true;
                calOperate = 0;
                dismissWaitingDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
            } else {
                readDefaultIndex = index + 1;
                sendReadDefaultData();
            }

        } else if (command == 30000) {// 校准数据返回
            // 30000 answers both calibrate and save; calOperate tells which one is pending.
            if (calOperate == 1) {
                if (logList.isEmpty()) {
                    return;
                }
                int i = calIndex - 1;
                startButton.setEnabled(false);
                okButton.setEnabled(true);
                // At point 5, next stays disabled and save is the only way forward.
                nextButton.setEnabled(calIndex < POINTS);
                statusTextViews[i].setText(getString(R.string.tip_already_cal));
                statusTextViews[i].setVisibility(View.VISIBLE);
                readImageViews[i].setVisibility(View.GONE);
                checkImageViews[i].setVisibility(View.GONE);
                isCalFinish = true;
                // Clearing the history and stopping the poll freezes the row until next or save.
                logList.clear();
                readTimer.cancel();
                dismissWaitingDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);

            } else if (calOperate == 2) {
                dismissWaitingDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                float data = mIntent.getFloatExtra("data", 0);
                // The shown value is data times ten with two decimals. For example, 5.873 shows as
                // 58.73.
                String content = getString(R.string.tip_cal_result_ph) + String.format("%.2f", data * 10);
                showConfirmDialog(content, getString(R.string.text_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }

        } else if (command == 30011) {//重置返回
            // The reset reply closes the screen whatever calOperate is, dropping any dialog still
            // open.
            dismissWaitingDialog();
            dismissResultDialog();
            delayHandler.removeCallbacks(cmdTimeoutTask);
            finish();
        }
    }

    /**
     * Asks for one reading of the device's type (1010). The 1011 reply reaches updateCalView
     * through dealCommand on each timer tick.
     */
    private void sendReadCommand() {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.putExtra("command", 1010);
        intent.putExtra("type", device.getType());
        EventBus.getDefault().post(new CommonMessageEvent(ACTION, intent));
    }

    /**
     * Requests default value readDefaultIndex; the first request of the chain shows the dialog
     * and arms the one 15 s timeout that the fifth reply removes.
     */
    private void sendReadDefaultData() {
        calOperate = 3;  //标记为读取校准量程点
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.putExtra("command", 30005);
        intent.putExtra("index", readDefaultIndex);
        EventBus.getDefault().post(new CommonMessageEvent(ACTION, intent));
        if (readDefaultIndex == 1) {
            showWaitingDialog(getString(R.string.text_reading));
            delayHandler.postDelayed(cmdTimeoutTask, 15 * 1000);// 15秒超时
        }
    }

    /**
     * Adds a reading to the front of the history and judges the point's stability: ready once
     * calTestTimes + calWaitTimes readings have come and the newest calTestTimes lie within 2.
     */
    private void updateCalView(PhDataLog log) {
        // The caller has already checked that calIndex is in 1..POINTS.
        int index = calIndex - 1;
        temperatureTextView.setText("" + TemperatureUtils.getTemp(log.getTemp()));
        log.setPh2(defaultDataArray[index]);
        logList.add(0, log);

        // The loop visits at most total of the newest readings, so i ends at min(size, total). max
        // and min cover only the newest calTestTimes of them.
        final int total = BaseUtils.calTestTimes + BaseUtils.calWaitTimes;
        // The starting values lie far outside any expected voltage, so the first reading replaces
        // both.
        float max = -100000000;
        float min = 100000000;
        int i = 0;
        for (PhDataLog info : logList) {
            final float vo = info.getVo();
            if (i < BaseUtils.calTestTimes && max < vo) {
                max = vo;
            }
            if (i < BaseUtils.calTestTimes && min > vo) {
                min = vo;
            }
            i++;
            if (i >= total) {
                break;
            }
        }
        // One reading is added and at most one removed per call, so once the list reaches total +
        // 10 the oldest entry is dropped and the size stays at total + 9.
        if (logList.size() >= total + 10) {
            logList.remove(logList.size() - 1);
        }

        ImageView readImageView = readImageViews[index];
        ImageView checkImageView = checkImageViews[index];
        // For example, with calTestTimes 5 and calWaitTimes 3, start is enabled from the eighth
        // reading on if the newest five vo values differ by at most 2.
        if (i >= total && (max - min) <= 2) {
            startButton.setEnabled(true);
            readImageView.setVisibility(View.VISIBLE);
            checkImageView.setVisibility(View.GONE);
        } else {
            startButton.setEnabled(false);
            // A point that was ready and turns unstable loses its whole history, so a full total
            // of fresh readings is needed before start is enabled again.
            if (readImageView.getVisibility() == View.VISIBLE) {
                logList.clear();
            }
            readImageView.setVisibility(View.GONE);
            // The animation starts only when the check image first appears, so it is not restarted
            // on every tick.
            if (checkImageView.getVisibility() != View.VISIBLE) {
                checkImageView.setVisibility(View.VISIBLE);
                AnimationDrawable drawable = (AnimationDrawable) checkImageView.getBackground();
                drawable.start();
            }
        }
        // The newest vo is shown on every tick, stable or not.
        voltageTextViews[index].setText(valueTitle + log.getVo());
    }
}
