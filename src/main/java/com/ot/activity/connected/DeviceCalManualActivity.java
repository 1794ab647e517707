/*
 * Runs a point-by-point calibration of a stored device chosen by the mac extra. After start, a
 * Timer polls for readings, and updateCalView keeps a newest-first history of them. controlCalRead
 * enables the start button only when enough readings sit within a spread of 2, and the next start
 * press sends the newest reading with the point's reference value as a calibrate command over
 * EventBus. Replies come back through dealCommand, which enables the next and save buttons,
 * reports save results and closes the screen on reset or exit replies. calOperate records which
 * command is pending, so cmdTimeoutTask, posted with each command and removed by its reply, can
 * report the matching failure.
 */
package com.ot.activity.connected;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.MathUtils;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceCalBean;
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

public class DeviceCalManualActivity extends BaseActivity {

    private static final String TAG = "TAG_DEVICE_CAL";

    /** 常量 */
    private Handler delayHandler = new Handler();
    /**
     * These constants are compared with device.getType() to choose the row layout, prompts and
     * command codes; type6 is also the threshold at which the read period doubles.
     */
    private final int type4 = 4;
    private final int type3 = 3;
    private final int type2 = 2;
    private final int type6 = 6;
    private final int type1 = 1;
    /**
     * Interval in milliseconds between read requests from readTimer; onCreate raises it to 2000
     * for any type of 6 or above, and each schedule call uses the value current at that moment.
     */
    private int period = 1000;

    /** 数据 */
    private DeviceDao deviceDao;
    /**
     * Loaded once through the DAO from the mac extra; onCreate finishes before any listener is
     * attached when it is missing, so every later handler can dereference it.
     */
    private DeviceModel device;
    /**
     * 1-based number of the point being calibrated; it picks which of the five rows updateCalView,
     * dealCommand and the next dialogs touch, and it travels as the point index with calibrate and
     * save commands. Values outside 1 to 5 leave those methods' row variables null.
     */
    private int calIndex = 0;
    /**
     * The value decides which message cmdTimeoutTask shows and which branch of a 30000 reply runs.
     */
    private int calOperate = 0; //0：空闲,1：正在校准,2：正在保存校准值,3：正在读取默认校准值,4：正在重置
    /**
     * Readings for the current point, newest at index 0 because updateCalView inserts at the
     * front; cleared when the point changes, after a calibrate reply and when a stable run breaks,
     * so stability is always judged on one point's readings.
     */
    private List<PhDataLog> logList = new ArrayList<PhDataLog>();
    private List<DeviceCalBean> calBeanList = new ArrayList<DeviceCalBean>();
    private String nameTitle = "";
    private String valueTitle = "";
    /**
     * 1-based index of the next default value to request; the 30006 reply advances it and
     * cmdTimeoutTask resets it to 1.
     */
    private int readDefaultIndex = 1;
    /**
     * One slot per point; a 30006 reply writes slot readDefaultIndex - 1, so index 1 fills slot 0.
     */
    private float[] defaultDataArray = new float[]{0,0,0,0,0};
    /**
     * False until the first start press prepares point 1; afterwards start presses send the
     * calibrate command instead. Cancelling the target-input dialog puts it back to false.
     */
    private boolean isStart = false;
    /**
     * okButton uses it to decide whether calIndex or calIndex - 1 points are complete; confirming
     * a next point clears it.
     */
    private boolean isCalFinish = false; //true:当前点已校准完成

    /** 组件 */
    private ImageButton backImageButton;
    private TextView phTypeTextView;
    private ImageButton switchButton;
    private TextView temperatureTextView;
    private TextView temperatureUnitTextView;
    private RelativeLayout cal1View;
    private RelativeLayout cal2View;
    private RelativeLayout cal3View;
    private RelativeLayout cal4View;
    private RelativeLayout cal5View;
    private TextView num1TextView;
    private TextView num2TextView;
    private TextView num3TextView;
    private TextView num4TextView;
    private TextView num5TextView;
    private TextView status1TextView;
    private TextView status2TextView;
    private TextView status3TextView;
    private TextView status4TextView;
    private TextView status5TextView;
    private TextView ph1DefaultTextView;
    private TextView ph2DefaultTextView;
    private TextView ph3DefaultTextView;
    private TextView ph4DefaultTextView;
    private TextView ph5DefaultTextView;
    private TextView ph1TextView;
    private TextView ph2TextView;
    private TextView ph3TextView;
    private TextView ph4TextView;
    private TextView ph5TextView;
    private TextView voltage1TextView;
    private TextView voltage2TextView;
    private TextView voltage3TextView;
    private TextView voltage4TextView;
    private TextView voltage5TextView;
    private ImageButton startButton;
    private ImageButton nextButton;
    private ImageButton okButton;
    private ImageButton cancelButton;
    private ImageView read1ImageView;
    private ImageView read2ImageView;
    private ImageView read3ImageView;
    private ImageView read4ImageView;
    private ImageView read5ImageView;
    private ImageView check1ImageView;
    private ImageView check2ImageView;
    private ImageView check3ImageView;
    private ImageView check4ImageView;
    private ImageView check5ImageView;
    private ImageButton modelButton;


    /**
     * 等待校准命令响应的任务
     */
    private Runnable cmdTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // Posted on delayHandler with each outgoing command and removed when the matching
            // reply arrives, so it runs only if no reply comes in time; the failure text follows
            // calOperate, and state 0 shows nothing.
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
            // Resetting both lets a later default-value read start again at index 1 and marks the
            // screen idle.
            readDefaultIndex = 1;
            calOperate = 0;
        }
    };

    /**
     * A java.util.Timer cannot be reused after cancel and a TimerTask can be scheduled only once,
     * so the next-point handlers replace both before scheduling again.
     */
    private Timer readTimer = new Timer();
    private TimerTask readTask = new TimerTask() {
        public void run() {
            // The task runs on the Timer's own thread, so it only signals handler; the read
            // command is then posted from the main thread.
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Built during field initialisation, so this no-argument Handler is bound to the looper of the
     * thread creating the activity, the main thread; message 1 is the only one acted on.
     */
    private Handler handler = new Handler() {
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

        // 禁止屏幕熄灭
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        // The device is identified only by the mac extra; with no extra, or no stored device for
        // it, the screen closes at once because every later step reads device.
        String mac = getIntent().getStringExtra("mac");
        if (mac == null) {
            finish();
            return;
        }

        deviceDao = new DeviceDao(this);
        device = deviceDao.findByMac(mac);

        if (device == null) {
            finish();
            return;
        }

        // Types 6 and above are polled every 2000 ms instead of every 1000 ms.
        if (device.getType() >= type6) {
            period = 2000;
        }

        /** 标题栏 */
        titleView = findViewById(R.id.tv_title);
        backImageButton = findViewById(R.id.ib_back);
        phTypeTextView = findViewById(R.id.tv_ph_type);
        switchButton = findViewById(R.id.ib_switch);
        /** 标签栏 */
        cal1View = findViewById(R.id.view_cal1);
        cal2View = findViewById(R.id.view_cal2);
        cal3View = findViewById(R.id.view_cal3);
        cal4View = findViewById(R.id.view_cal4);
        cal5View = findViewById(R.id.view_cal5);
        num1TextView = findViewById(R.id.tv_num1);
        num2TextView = findViewById(R.id.tv_num2);
        num3TextView = findViewById(R.id.tv_num3);
        num4TextView = findViewById(R.id.tv_num4);
        num5TextView = findViewById(R.id.tv_num5);
        ph1TextView = findViewById(R.id.tv_ph1);
        ph2TextView = findViewById(R.id.tv_ph2);
        ph3TextView = findViewById(R.id.tv_ph3);
        ph4TextView = findViewById(R.id.tv_ph4);
        ph5TextView = findViewById(R.id.tv_ph5);
        voltage1TextView = findViewById(R.id.tv_voltage1);
        voltage2TextView = findViewById(R.id.tv_voltage2);
        voltage3TextView = findViewById(R.id.tv_voltage3);
        voltage4TextView = findViewById(R.id.tv_voltage4);
        voltage5TextView = findViewById(R.id.tv_voltage5);
        temperatureTextView = findViewById(R.id.tv_temperature);
        temperatureUnitTextView = findViewById(R.id.tv_temperature_unit);
        // The unit label follows TemperatureUtils.tempUnit, with 2 selecting Fahrenheit and
        // anything else Celsius; updateCalView formats each value through
        // TemperatureUtils.getTemp.
        if(TemperatureUtils.tempUnit == 2) {
            temperatureUnitTextView.setText("℉");
        }else {
            temperatureUnitTextView.setText("℃");
        }
        status1TextView = findViewById(R.id.tv_status1);
        status2TextView = findViewById(R.id.tv_status2);
        status3TextView = findViewById(R.id.tv_status3);
        status4TextView = findViewById(R.id.tv_status4);
        status5TextView = findViewById(R.id.tv_status5);
        /** 按钮栏 */
        modelButton = findViewById(R.id.ib_model);
        startButton = findViewById(R.id.ib_start);
        nextButton = findViewById(R.id.ib_next);
        okButton = findViewById(R.id.ib_ok);
        cancelButton = findViewById(R.id.ib_cancel);
        /** 正在读的动画 */
        read1ImageView = findViewById(R.id.iv_ready1);
        read2ImageView = findViewById(R.id.iv_ready2);
        read3ImageView = findViewById(R.id.iv_ready3);
        read4ImageView = findViewById(R.id.iv_ready4);
        read5ImageView = findViewById(R.id.iv_ready5);
        check1ImageView = findViewById(R.id.iv_check1);
        check2ImageView = findViewById(R.id.iv_check2);
        check3ImageView = findViewById(R.id.iv_check3);
        check4ImageView = findViewById(R.id.iv_check4);
        check5ImageView = findViewById(R.id.iv_check5);


        // Next and save stay disabled until a calibrate reply reaches dealCommand, which enables
        // them according to device type and point number.
        nextButton.setEnabled(false);
        okButton.setEnabled(false);

        backImageButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);


        // Only type 1 offers the model button, which opens DeviceCalActivity for the same mac.
        if(device.getType() == type1){
            modelButton.setVisibility(View.VISIBLE);
        }

        /** 初始化数据 */
        nameTitle = TypeUtils.getType(device.getType()).getName() + "：";
        valueTitle = TypeUtils.getType(device.getType()).getDataUnit() + "：";
        if(device.getType() == type6){
            valueTitle = "1/R：";
        }
        ph1TextView.setText(nameTitle);
        ph2TextView.setText(nameTitle);
        ph3TextView.setText(nameTitle);
        ph4TextView.setText(nameTitle);
        ph5TextView.setText(nameTitle);
        voltage1TextView.setText(valueTitle);
        voltage2TextView.setText(valueTitle);
        voltage3TextView.setText(valueTitle);
        voltage4TextView.setText(valueTitle);
        voltage5TextView.setText(valueTitle);

        // Type 4 uses two rows, and type 2 and type 6 one, so the unused rows are hidden; the
        // value labels start blank, and updateCalView fills them later except for type 4, which
        // keeps them blank.
        if (device.getType() == type4) {
            voltage1TextView.setText("");
            voltage2TextView.setText("");
            voltage3TextView.setText("");
            voltage4TextView.setText("");
            voltage5TextView.setText("");

            findViewById(R.id.cv_3).setVisibility(View.GONE);
            findViewById(R.id.cv_4).setVisibility(View.GONE);
            findViewById(R.id.cv_5).setVisibility(View.GONE);

        } else if (device.getType() == type2) {
            voltage1TextView.setText("");
            voltage2TextView.setText("");
            voltage3TextView.setText("");
            voltage4TextView.setText("");
            voltage5TextView.setText("");

            findViewById(R.id.cv_2).setVisibility(View.GONE);
            findViewById(R.id.cv_3).setVisibility(View.GONE);
            findViewById(R.id.cv_4).setVisibility(View.GONE);
            findViewById(R.id.cv_5).setVisibility(View.GONE);
            // Type 2's single row carries a fixed caption instead of an entered target.
            ph1TextView.setText(R.string.text_220_cal);

        } else if (device.getType() == type6) {
            voltage1TextView.setText("");
            voltage2TextView.setText("");
            voltage3TextView.setText("");
            voltage4TextView.setText("");
            voltage5TextView.setText("");

            findViewById(R.id.cv_2).setVisibility(View.GONE);
            findViewById(R.id.cv_3).setVisibility(View.GONE);
            findViewById(R.id.cv_4).setVisibility(View.GONE);
            findViewById(R.id.cv_5).setVisibility(View.GONE);
            // Type 6's caption names the standard solution chosen from the device's K value, the
            // same K that picks the solution sent by the calibrate command.
            ph1TextView.setText(TypeUtils.getTyp6ShowCalByK(device.getK()) + getString(R.string.text_solution_cal));
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickUtils reports as too fast are dropped, so a double tap cannot send a
        // command or open a dialog twice.
        if (!ClickUtils.isFastClick()) {
            if (v == backImageButton) {
                finish();

            } else if (v == modelButton) {
                // The switch passes the same mac and finishes this activity, so back navigation
                // from the other screen does not return here.
                Intent intent = new Intent(DeviceCalManualActivity.this, DeviceCalActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
                finish();

            } else if (v == startButton) {
                // The first press prepares point 1 and starts polling; every later press
                // calibrates the current point with the newest reading.
                if (!isStart) {
                    isStart = true;
                    // Type 4's first point has a fixed target: the label shows the preset caption,
                    // and the tag holds 8.25, which updateCalView copies into each reading as its
                    // reference value.
                    if (device.getType() == type4) {
                        modelButton.setVisibility(View.GONE);
                        try {
                            /** 开始校准 */
                            calIndex = 1;
                            logList.clear();
                            okButton.setEnabled(false);
                            startButton.setEnabled(false);
                            switchButton.setEnabled(false);
                            modelButton.setEnabled(false);
                            startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                            /** 弹送水对话框 */
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.text_cal_prompt);

                            builder.setPositiveButton(R.string.text_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            /** 开始定时器读取数据 */
                                            readTimer.schedule(readTask, 500, period);

                                        }
                                    });
                            builder.show();
                            cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                            num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                            ph1TextView.setText(nameTitle + getString(R.string.text_100_o2));
                            ph1TextView.setTag(8.25d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if(device.getType() == type2 || device.getType() == type6) {
                        modelButton.setVisibility(View.GONE);
                        if(device.getType() == type6){
                            nextButton.setVisibility(View.GONE);
                        }
                        try {
                            /** 开始校准 */
                            calIndex = 1;
                            logList.clear();
                            okButton.setEnabled(false);
                            startButton.setEnabled(false);
                            switchButton.setEnabled(false);
                            modelButton.setEnabled(false);
                            startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                            /** 弹送水对话框 */
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.text_cal_prompt);

                            builder.setPositiveButton(R.string.text_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            /** 开始定时器读取数据 */
                                            readTimer.schedule(readTask, 500, period);

                                        }
                                    });
                            builder.show();
                            cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                            num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Other types ask for point 1's target value before anything is prepared.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                        LayoutInflater inflater = LayoutInflater.from(DeviceCalManualActivity.this);
                        View myView = inflater.inflate(R.layout.dialog_confirm_ph, null);
                        final EditText editText = myView.findViewById(R.id.edit_text);
                        editText.setText("");
                        builder.setCancelable(false);
                        builder.setView(myView);
                        builder.setTitle(R.string.text_input_cal_value);
                        builder.setNegativeButton(R.string.text_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling puts isStart back, so the next start press
                                        // shows this dialog again.
                                        isStart = false;
                                    }
                                });

                        // The positive listener is attached after show so that clicking does not
                        // dismiss the dialog on its own; an unparsable entry then leaves it open
                        // with a toast.
                        builder.setPositiveButton(R.string.text_confirm, null);
                        final AlertDialog pdialog = builder.show();
                        pdialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                modelButton.setVisibility(View.GONE);
                                try {
                                    // Double.parseDouble throws on empty or non-numeric text,
                                    // which skips all the setup below and lands in the catch.
                                    double ph = Double.parseDouble(editText.getText().toString().trim());
                                    /** 开始校准 */
                                    calIndex = 1;
                                    logList.clear();
                                    okButton.setEnabled(false);
                                    startButton.setEnabled(false);
                                    switchButton.setEnabled(false);
                                    modelButton.setEnabled(false);
                                    startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                                    pdialog.dismiss();
                                    /** 弹送水对话框 */
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                                    builder.setCancelable(false);
                                    builder.setTitle(R.string.text_cal_prompt);

                                    builder.setPositiveButton(R.string.text_confirm,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {

                                                    /** 开始定时器读取数据 */
                                                    readTimer.schedule(readTask, 500, period);

                                                }
                                            });
                                    builder.show();
                                    cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                                    num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                                    // The tag keeps the parsed Double that updateCalView reads
                                    // back as the reference value; the label only displays it.
                                    ph1TextView.setText(nameTitle + ph);
                                    ph1TextView.setTag(ph);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(DeviceCalManualActivity.this,
                                            R.string.text_input_cal_correct_value,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    // Start is enabled only by controlCalRead once readings are stable, so the
                    // list normally holds the current run, and index 0 is the newest reading.
                    if (logList.size() != 0) {
                        PhDataLog log = logList.get(0);

                        showWaitingDialog(getString(R.string.tip_caling));
                        // The timeout is armed before the command goes out; the 30000 reply
                        // removes it, otherwise cmdTimeoutTask reports failure after 10 seconds.
                        delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);
                        calOperate = 1;

                        // Polling stops for the calibrate exchange; confirming a next point builds
                        // a new Timer to resume it.
                        readTimer.cancel();

                        // Reference and reading are converted to IEEE 754 single-precision bytes,
                        // then split into two 16-bit words below.
                        byte[] phs = IEEE754Utils.singleToBytes(log.getPh2());
                        byte[] vas = IEEE754Utils.singleToBytes(log.getVo());
                        if (device.getType() == type2) {// 220版本
                            // Type 2 sends 220 minus the reading rather than the reading itself;
                            // for example, a reading of 5.5 goes out as 214.5.
                            vas = IEEE754Utils.singleToBytes(220 - log.getVo());
                        }

                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        // The command code depends only on whether the device is type 2.
                        if (device.getType() == type2) {
                            intent.putExtra("command", 30007);
                        } else {
                            intent.putExtra("command", 30001);
                        }

                        intent.putExtra("operate", 1);// 校准
                        intent.putExtra("index", calIndex);// 第几个点（1,2,3...）
                        // Type 6 sends the standard solution picked from K instead of the reading:
                        // 12880 for K 7, 84 for K 8, 1413 for any other K, with zeros for the
                        // measured words.
                        if (device.getType() == type6) {
                            float solution = 1413;
                            if (device.getK() == 7) {
                                solution = 12880;
                            } else if (device.getK() == 8) {
                                solution = 84;
                            }
                            byte[] solutionBytes = IEEE754Utils.singleToBytes(solution);
                            // Each array holds the word built from bytes 2 and 3 first, then the
                            // word built from bytes 0 and 1, and the receiver gets them in that
                            // order.
                            intent.putExtra("phDatas", new int[]{MathUtils.getInteger(solutionBytes[2], solutionBytes[3]),
                                    MathUtils.getInteger(solutionBytes[0], solutionBytes[1])});// 表液
                            intent.putExtra("voDatas", new int[]{0, 0});// 电压/测量值
                        } else {
                            intent.putExtra("phDatas", new int[]{MathUtils.getInteger(phs[2], phs[3]),
                                    MathUtils.getInteger(phs[0], phs[1])});// 表液
                            intent.putExtra("voDatas", new int[]{MathUtils.getInteger(vas[2], vas[3]),
                                    MathUtils.getInteger(vas[0], vas[1])});// 电压/测量值
                        }

                        // The request leaves as a CommonMessageEvent; when this activity is
                        // registered it receives its own event too, but dealCommand has no branch
                        // for the request codes, so the event is ignored.
                        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                    }
                }
            } else if (v == nextButton) {
                // Type 4's next point has a fixed target, so no value is asked for; the prompt
                // only confirms before moving on.
                if (device.getType() == type4) {
                    try {
                        okButton.setEnabled(false);
                        nextButton.setEnabled(false);

                        /** 弹送水对话框 */
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                DeviceCalManualActivity.this);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.text_cal_prompt);

                        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // calIndex advances and isCalFinish clears only on confirm; type 4
                                // selects rows only for points 1 and 2, and dealCommand enables
                                // next only at point 1.
                                calIndex++;
                                isCalFinish = false;
                                RelativeLayout cal_View = null;
                                TextView num_TextView = null;
                                TextView ph_TextView = null;
                                if (calIndex == 1) {
                                    cal_View = cal1View;
                                    num_TextView = num1TextView;
                                    ph_TextView = ph1TextView;
                                } else if (calIndex == 2) {
                                    cal_View = cal2View;
                                    num_TextView = num2TextView;
                                    ph_TextView = ph2TextView;
                                }
                                cal_View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                                num_TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                                ph_TextView.setText(nameTitle + getString(R.string.text_0_o2));
                                // Point 2's reference is 0, stored as a Double because
                                // updateCalView casts the tag to Double.
                                ph_TextView.setTag(0d);
                                // The old point's readings are dropped, and a fresh Timer and task
                                // are created, because the previous timer was cancelled and a
                                // cancelled Timer refuses new tasks.
                                readTimer.cancel();
                                logList.clear();
                                readTimer = new Timer();
                                readTask = new TimerTask() {
                                    public void run() {
                                        handler.sendEmptyMessage(1);
                                    }
                                };
                                readTimer.schedule(readTask, 500, period);
                            }
                        });
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DeviceCalManualActivity.this,
                                R.string.text_input_cal_correct_value, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Other types ask for the next point's target first, then show the same
                    // confirm prompt before switching rows.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                    LayoutInflater inflater = LayoutInflater.from(DeviceCalManualActivity.this);
                    View myView = inflater.inflate(R.layout.dialog_confirm_ph, null);
                    final EditText editText = myView.findViewById(R.id.edit_text);
                    editText.setText("");
                    builder.setCancelable(false);
                    builder.setView(myView);
                    builder.setTitle(R.string.text_input_cal_value);
                    // Cancelling leaves calIndex and the enabled buttons unchanged.
                    builder.setNegativeButton(R.string.text_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    builder.setPositiveButton(R.string.text_confirm, null);
                    final AlertDialog pdialog = builder.show();
                    pdialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Bad input throws before any button changes, so the dialog stays
                                // open and a toast asks for a valid value.
                                double ph = Double.parseDouble(editText.getText().toString().trim());

                                okButton.setEnabled(false);
                                nextButton.setEnabled(false);
                                pdialog.dismiss();

                                /** 弹送水对话框 */
                                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle(R.string.text_cal_prompt);

                                builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The row is chosen from calIndex after the increment;
                                        // dealCommand enables next only while calIndex is below 5,
                                        // so the chain stops at row 5.
                                        calIndex++;
                                        isCalFinish = false;
                                        RelativeLayout cal_View = null;
                                        TextView num_TextView = null;
                                        TextView ph_TextView = null;
                                        if (calIndex == 1) {
                                            cal_View = cal1View;
                                            num_TextView = num1TextView;
                                            ph_TextView = ph1TextView;
                                        } else if (calIndex == 2) {
                                            cal_View = cal2View;
                                            num_TextView = num2TextView;
                                            ph_TextView = ph2TextView;

                                        } else if (calIndex == 3) {
                                            cal_View = cal3View;
                                            num_TextView = num3TextView;
                                            ph_TextView = ph3TextView;
                                        } else if (calIndex == 4) {
                                            cal_View = cal4View;
                                            num_TextView = num4TextView;
                                            ph_TextView = ph4TextView;
                                        } else if (calIndex == 5) {
                                            cal_View = cal5View;
                                            num_TextView = num5TextView;
                                            ph_TextView = ph5TextView;
                                        }

                                        cal_View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                                        num_TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                                        // Same tag rule as point 1: a Double that updateCalView
                                        // uses as each reading's reference.
                                        ph_TextView.setText(nameTitle + ph);
                                        ph_TextView.setTag(ph);
                                        readTimer.cancel();
                                        logList.clear();
                                        readTimer = new Timer();
                                        readTask = new TimerTask() {
                                            public void run() {
                                                handler.sendEmptyMessage(1);
                                            }
                                        };
                                        readTimer.schedule(readTask, 500, period);
                                    }
                                });
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(DeviceCalManualActivity.this, R.string.text_input_cal_correct_value, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            } else if (v == okButton) {
                // calOperate 2 routes the next 30000 reply to the result dialog and gives the
                // timeout its save message.
                calOperate = 2;  //标记为保存校准值

                readTimer.cancel();

                Intent intent = new Intent();
                intent.setAction("android.intent.action.main.BaseReceiver");
                // Type 2 saves with its own command code; the device type is also sent in the
                // intent.
                if (device.getType() == type2) {
                    intent.putExtra("command", 30012);
                } else {
                    intent.putExtra("command", 30001);
                }
                intent.putExtra("operate", 2);//保存校准值
                // The index reports how many points are done: with the current point calibrated,
                // calIndex itself; otherwise calIndex - 1. For example, after moving to point 3
                // without calibrating it, calIndex 3 sends 2.
                if (isCalFinish) {
                    intent.putExtra("index", calIndex);
                } else {
                    intent.putExtra("index", calIndex - 1);
                }
                intent.putExtra("type", device.getType());

                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                showWaitingDialog(getString(R.string.text_saving));
                delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);

            } else if (v == cancelButton) {
                // Reset stops polling, waits a second with the waiting dialog shown (posted, so the
                // main thread stays free to draw it), then sends the reset command; its 30011
                // reply closes the screen, or after 10 seconds the timeout reports failure.
                readTimer.cancel();
                showWaitingDialog(getString(R.string.text_operating));
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        calOperate = 4;//重置标记
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.main.BaseReceiver");
                        intent.putExtra("command", 30010);
                        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                        delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);// 10秒超时
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the background Timer thread from requesting readings after the screen
        // is gone.
        readTimer.cancel();
    }

    /**
     * Wired and ordinary events carry the same command and intent pair; both reach dealCommand on
     * the main thread, so its view updates need no extra posting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        String cmd = event.getCmd();
        dealCommand(event.getIntent(), cmd);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        String cmd = event.getCmd();
        dealCommand(event.getIntent(), cmd);
    }

    /**
     * 处理命令返回
     */
    private void dealCommand(Intent mIntent, String mAction) {
        // Only events for the BaseReceiver action are handled; a missing command extra defaults to
        // 0, which matches no branch.
        if (mAction.equals("android.intent.action.main.BaseReceiver")) {
            int command = mIntent.getIntExtra("command", 0);
            // A live reading: missing extras default to 0, and the log goes through updateCalView,
            // which also judges stability.
            if(command == 1011){
                float ph = mIntent.getFloatExtra("data", 0);
                float temp = mIntent.getFloatExtra("temp", 0);
                float vo = mIntent.getFloatExtra("vo", 0);
                final PhDataLog log = new PhDataLog(ph, temp, vo);
                updateCalView(log);

            }else if (command == 30000) {// 校准数据返回
                // A 30000 reply completes a calibrate or a save, depending on calOperate; in any
                // other state it is ignored.
                if(calOperate == 1){
                    // Readings are cleared after each handled reply and whenever the point
                    // changes, so a reply that arrives with none is dropped.
                    if (logList.isEmpty()) {
                        return;
                    }
                    startButton.setEnabled(false);
                    okButton.setEnabled(true);
                    // Type 3 needs at least two calibrated points before saving is allowed.
                    if (device.getType() == type3) {
                        if (calIndex < 2) {
                            okButton.setEnabled(false);
                        } else {
                            okButton.setEnabled(true);
                        }
                    }

                    if (device.getType() == type4) {
                        /** 溶解氧只有两个校准点 */
                        if (calIndex < 2) {
                            nextButton.setEnabled(true);
                            okButton.setEnabled(false);
                        } else {
                            nextButton.setEnabled(false);
                            okButton.setEnabled(true);
                        }
                    } else {
                        // Other types may add points up to the fifth; type 2 never gets next
                        // because it has a single point.
                        if (calIndex < 5) {
                            if (device.getType() == type2) {
                                nextButton.setEnabled(false);
                            } else {
                                nextButton.setEnabled(true);
                            }
                        } else {
                            nextButton.setEnabled(false);
                        }
                    }

                    TextView statusTextView = null;
                    ImageView readImageView = null;
                    ImageView checkImageView = null;

                    // The calibrated row shows its done status and loses both stability icons.
                    if (calIndex == 1) {
                        statusTextView = status1TextView;
                        readImageView = read1ImageView;
                        checkImageView = check1ImageView;
                    } else if (calIndex == 2) {
                        statusTextView = status2TextView;
                        readImageView = read2ImageView;
                        checkImageView = check2ImageView;
                    } else if (calIndex == 3) {
                        statusTextView = status3TextView;
                        readImageView = read3ImageView;
                        checkImageView = check3ImageView;
                    } else if (calIndex == 4) {
                        statusTextView = status4TextView;
                        readImageView = read4ImageView;
                        checkImageView = check4ImageView;
                    } else if (calIndex == 5) {
                        statusTextView = status5TextView;
                        readImageView = read5ImageView;
                        checkImageView = check5ImageView;
                    }

                    statusTextView.setText(getString(R.string.tip_already_cal));
                    statusTextView.setVisibility(View.VISIBLE);
                    readImageView.setVisibility(View.GONE);
                    checkImageView.setVisibility(View.GONE);

                    // Marking the point finished lets save count it; clearing readings and
                    // stopping the timer freeze the row until a next point is confirmed.
                    isCalFinish = true;
                    logList.clear();
                    readTimer.cancel();
                    dismissWaitingDialog();
                    delayHandler.removeCallbacks(cmdTimeoutTask);

                }else if(calOperate == 2){
                    dismissWaitingDialog();
                    delayHandler.removeCallbacks(cmdTimeoutTask);
                    float data = mIntent.getFloatExtra("data", 0);
                    System.out.println("斜率 data:"+data);
                    String content = getString(R.string.tip_cal_result) + String.format("%.2f", data) + "%";
                    if(device.getType() == type1){
                        content = getString(R.string.tip_cal_result_ph) + String.format("%.2f", data * 10);

                    }else if(device.getType() == type3){
                        content = getString(R.string.tip_cal_result) + String.format("%.2f", data / 100f);

                    }else if(device.getType() == type4){
                        content = getString(R.string.text_cal_finish);
                    }
                    // Confirming the result closes the screen.
                    showConfirmDialog(content, getString(R.string.text_confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();

                                }
                            });
                }

            } else if (command == 301) {
                // A 301, 30011 or 30013 reply clears the waiting state and closes the screen; a
                // 30008 reply only clears the dialogs and the timeout.
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();

            } else if (command == 30006) {//读修改量程点返回
                // Default values are read one point per round trip: each reply stores its value
                // and requests the next index until index 5, so only one request is ever
                // outstanding.
                float data = mIntent.getFloatExtra("data", 0);
                int index = readDefaultIndex;
                // The bounds check keeps an index outside 1 to 5 from writing past the five slots.
                if(index <= 5 && index >= 1){
                    defaultDataArray[index - 1] = data;
                }

                if (index >= 5) {
                    dismissWaitingDialog();
                    delayHandler.removeCallbacks(cmdTimeoutTask);
                } else {
                    readDefaultIndex = index + 1;
                    sendReadDefaultData();
                }

            } else if (command == 30011) {//重置返回
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();

            }else if (command == 30008) {
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);

            }else if (command == 30013) {
                dismissWaitingDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();
            }
        }
    }

    /**
     * 发送读数据命令
     */
    private void sendReadCommand() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        // Posted on each timer tick; readings then arrive through dealCommand as command 1011.
        intent.putExtra("command", 1010);
        intent.putExtra("type", device.getType());
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
    }

    /**
     * 读量程点默认校准值（不能连续请求）
     */
    private void sendReadDefaultData() {
        // calOperate 3 selects the read-failure text if the timeout fires.
        calOperate = 3;  //标记为读取校准量程点

        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        intent.putExtra("command", 30005);
        intent.putExtra("index", readDefaultIndex);
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

        // Only the first request shows the dialog and arms a 15 second timeout, so the whole
        // five-reply chain shares one timeout; the fifth reply removes it.
        if (readDefaultIndex == 1) {
            showWaitingDialog(getString(R.string.text_reading));
            delayHandler.postDelayed(cmdTimeoutTask, 15 * 1000);// 15秒超时
        }
    }

    private void updateCalView(PhDataLog log) {
        // The temperature is shown for every reading, and the log goes to the front so index 0 is
        // always the newest.
        temperatureTextView.setText("" + TemperatureUtils.getTemp(log.getTemp()));
        logList.add(0, log);

        TextView ph_TextView = null;
        TextView voltage_TextView = null;
        ImageView read_ImageView = null;
        ImageView check_ImageView = null;
        if (calIndex == 1) {
            ph_TextView = ph1TextView;
            voltage_TextView = voltage1TextView;
            read_ImageView = read1ImageView;
            check_ImageView = check1ImageView;
        } else if (calIndex == 2) {
            ph_TextView = ph2TextView;
            voltage_TextView = voltage2TextView;
            read_ImageView = read2ImageView;
            check_ImageView = check2ImageView;
        } else if (calIndex == 3) {
            ph_TextView = ph3TextView;
            voltage_TextView = voltage3TextView;
            read_ImageView = read3ImageView;
            check_ImageView = check3ImageView;
        } else if (calIndex == 4) {
            ph_TextView = ph4TextView;
            voltage_TextView = voltage4TextView;
            read_ImageView = read4ImageView;
            check_ImageView = check4ImageView;
        } else if (calIndex == 5) {
            ph_TextView = ph5TextView;
            voltage_TextView = voltage5TextView;
            read_ImageView = read5ImageView;
            check_ImageView = check5ImageView;
        }

        // Reference value: 0 for type 2 and type 6, otherwise the current row's Double tag set
        // when the point started; the cast requires that tag to be a Double.
        if (device.getType() == type2 || device.getType() == type6) {
            log.setPh2(0);
        } else {
            log.setPh2((float) ((Double) ph_TextView.getTag()).doubleValue());
        }

        // At least total readings are needed before a point can be judged, and only the newest
        // calTestTimes of them count toward the spread; with calTestTimes 5 and calWaitTimes 3,
        // total is 8.
        final int total = BaseUtils.calTestTimes + BaseUtils.calWaitTimes;

        // The start values lie outside the range of any counted reading, so the first counted
        // reading sets both.
        float max = -100000000;
        float min = 100000000;
        int i = 0;
        // After the loop, i is the number of readings examined, which is the smaller of the list
        // size and total.
        for (PhDataLog info : logList) {
            final float vo = info.getVo();
            info.getTime();

            // Only the newest calTestTimes readings feed max and min; older ones inside the window
            // only add to i.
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

        // Each call adds one entry, and removing the oldest once the list reaches total + 10 keeps
        // it at most total + 9 long, enough for the window.
        if (logList.size() >= total + 10) {
            logList.remove(logList.size() - 1);
        }

        // i is passed as the count of readings examined, so stability also requires the list to
        // have reached total entries.
        controlCalRead(read_ImageView, check_ImageView, i, max, min, total);
        if(device.getType() == type4){
            /** DO校准不显示电压/电流 */
            voltage_TextView.setText("");
        }else {
            voltage_TextView.setText(valueTitle + log.getVo());
        }
    }

    /**
     * 读数稳定（已读够次数且波动不超过2）时允许校准，否则显示检测动画
     */
    private void controlCalRead(ImageView read_ImageView, ImageView check_ImageView, int i, float max, float min, int total) {
        // Every type from 1 to 6 uses the same rule: at least total readings, and max - min no
        // more than 2. For example, newest readings 100.0, 101.5 and 99.8 give a spread of 1.7 and
        // pass; a type outside 1 to 6 never completes.
        boolean isComplete = false;
        int type = device.getType();
        if (type == 1) {
            if (i >= total && (max - min) <= 2) {
                isComplete = true;
            }
        } else if (type == 2) {
            if (i >= total && (max - min) <= 2) {
                isComplete = true;
            }

        } else if (type == 3) {
            if (i >= total && (max - min) <= 2) {
                isComplete = true;
            }

        } else if (type == 4) {
            if (i >= total && (max - min) <= 2) {
                isComplete = true;
            }

        } else if (type == 5) {
            if (i >= total && (max - min) <= 2) {
                isComplete = true;
            }

        } else if (type == 6) {
            if (i >= total && (max - min) <= 2) {
                isComplete = true;
            }

        }

        // A stable run enables start and shows the ready icon in place of the checking animation.
        if (isComplete) {
            startButton.setEnabled(true);
            read_ImageView.setVisibility(View.VISIBLE);
            check_ImageView.setVisibility(View.GONE);

        } else {
            startButton.setEnabled(false);
            // If the point was ready and a new reading breaks the spread, the history is cleared,
            // so readiness needs a fresh full run rather than one good reading.
            if(read_ImageView.getVisibility() == View.VISIBLE){
                logList.clear();
            }
            read_ImageView.setVisibility(View.GONE);
            // The animation starts only when the icon becomes visible, so repeated unstable
            // readings do not restart it; the icon's background must be an AnimationDrawable for
            // the cast.
            if (check_ImageView.getVisibility() != View.VISIBLE) {
                check_ImageView.setVisibility(View.VISIBLE);
                AnimationDrawable drawable = (AnimationDrawable) check_ImageView.getBackground();
                drawable.start();
            }
        }
    }

}
