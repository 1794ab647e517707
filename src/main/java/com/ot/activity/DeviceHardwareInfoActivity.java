/*
 * Shows stored hardware details for one device, looked up by the MAC passed in the launching
 * intent. onCreate reads the device record from DeviceDao once and fills the text views, and
 * nothing refreshes them afterwards. The K value row appears only for devices of type 6, and the
 * back button closes the screen.
 */
package com.ot.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;

import com.gw.util.android.android.ClickUtils;
import com.ot.common.activity.BaseActivity;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.TypeUtils;
import com.ot.oem.iletx.R;

public class DeviceHardwareInfoActivity extends BaseActivity {

    private static final String TAG = "TAG_DEVICE_SETTING";
    private ImageButton backImageButton;
    private ImageButton refreshImageButton;
    private Button saveButton;

    private TextView macTextView;
    private TextView nameTextView;
    private TextView firmwareVersionView;
    private TextView hardwareTypeTextView;
    private TextView hardwareSnTextView;
    private CardView kView;
    private TextView kTextView;
    private DeviceModel device;
    private DeviceDao deviceDao;
    private Handler delayHandler = new Handler();

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_hardware_info);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        // If the MAC extra is missing, or no device is stored for it, the screen closes at once.
        // The return after finish() is needed because finish does not stop onCreate, and the code
        // below would otherwise dereference a null value.
        String mac = getIntent().getStringExtra("mac");
        if (mac == null){
            finish();
            return;
        }
        this.deviceDao = new DeviceDao(this);
        device = deviceDao.findByMac(mac);
        if (device == null){
            finish();
            return;
        }
        kView = findViewById(R.id.view_k);
        // titleView is not declared in this class, so it is a field inherited from BaseActivity.
        titleView = findViewById(R.id.tv_title);
        backImageButton = findViewById(R.id.ib_back);
        refreshImageButton = findViewById(R.id.ib_scan);
        macTextView = findViewById(R.id.tv_mac);
        nameTextView = findViewById(R.id.tv_name);
        firmwareVersionView = findViewById(R.id.tv_firmware_version);
        hardwareTypeTextView = findViewById(R.id.tv_hardware_type);
        hardwareSnTextView = findViewById(R.id.tv_hardware_sn);
        kTextView = findViewById(R.id.tv_k);

        macTextView.setText(device.getMac());
        nameTextView.setText(device.getName());
        firmwareVersionView.setText(device.getFirmwareVersion());
        hardwareTypeTextView.setText(device.getHardwareType());
        hardwareSnTextView.setText(device.getHardwareSn());
        // Type 6 is the only type whose K value is shown, formatted by TypeUtils.getShowK. For
        // every other type, the whole CardView row is removed from the layout with GONE rather
        // than left blank.
        if (device.getType() == 6){
            kTextView.setText(TypeUtils.getShowK(device.getK()));
        }else{
            kView.setVisibility(View.GONE);
        }
        backImageButton.setOnClickListener(this);
    }


    /**
     * Taps reported as too fast by ClickUtils are dropped before the back check.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()){
            return;
        }

        if (v == backImageButton){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
