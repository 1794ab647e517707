/*
 * Start screen that restores saved settings into shared static fields and lets the user pick
 * Bluetooth or wired communication before pressing Next. The choice is kept only as the selected
 * state of the two option views. For Bluetooth, Next checks the runtime permissions for the
 * Android version, then either goes straight to the Bluetooth MainActivity or requests the
 * permissions; onRequestPermissionsResult then decides between proceeding and a settings prompt.
 * For wired, Next opens the wired MainActivity directly.
 */
package com.ot.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gw.util.android.android.ClickUtils;
import com.ot.bluetooth.activity.MainActivity;
import com.ot.common.activity.BaseActivity;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.oem.iletx.R;

import java.util.ArrayList;
import java.util.List;

public class IndexActivity extends BaseActivity {
    /**
     * This request code is shared by the permission request in onClick and by the result handler.
     */
    private static final int PERMISSIONS_REQUEST_ALL = 0x10;

    private LinearLayout bluetoothView;
    private LinearLayout wiredView;
    private Button nextButton;
    private String TAG = "tag_index";
    private Handler delayHandler = new Handler();
    private AlertDialog settingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        // Settings from the private sp_dj preferences are copied into static fields that other
        // classes read. Missing keys fall back to the defaults given here, so language becomes 2
        // on first run, even though MainApplication set it to 1.
        SharedPreferences sp = getSharedPreferences("sp_dj", MODE_PRIVATE);
        TemperatureUtils.tempUnit = sp.getInt("key_temp_unit", 1);
        BaseUtils.language = sp.getInt("key_language", 2);
        BaseUtils.dataDecimal = sp.getInt("key_data_decimal", 2);
        BaseUtils.autoSaveTime = sp.getInt(BaseUtils.KEY_AUTO_SAVE_TIME, 5);
        BaseUtils.dataCollecMode = sp.getInt("key_data_collect_mode", 1);

        bluetoothView = findViewById(R.id.view_bluetooth);
        wiredView = findViewById(R.id.view_wired);
        nextButton = findViewById(R.id.bt_next);

        bluetoothView.setOnClickListener(this);
        wiredView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished and hides the action bar if the theme provides one.
        hide();
    }

    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clearing pending callbacks first means repeated calls schedule only one launch. After 50 ms,
     * the Bluetooth MainActivity starts and this screen finishes, so pressing back does not return
     * here.
     */
    private void onPermissionChecked(){
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(IndexActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 50);
    }

    private void onPermissionDenied(){
        // The dialog is built once and reused on later denials. It cannot be cancelled, so the
        // user must either open this app's system details page or press cancel, which also closes
        // this screen.
        if (settingDialog == null){
            AlertDialog.Builder dialog = new AlertDialog.Builder(IndexActivity.this);
            dialog.setCancelable(false);
            dialog.setTitle(R.string.tips);
            dialog.setMessage(R.string.msg_enable_bluetooth_positioning);
            dialog.setPositiveButton(R.string.text_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent ("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            settingDialog = dialog.create();
        }
        settingDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission is enough to show the settings prompt and a toast and stop;
        // the flow proceeds only when no entry is a denial. An empty grantResults array therefore
        // also proceeds.
        if (requestCode == PERMISSIONS_REQUEST_ALL){
            for (int result : grantResults){
                if (result != PackageManager.PERMISSION_GRANTED){
                    onPermissionDenied();
                    Toast.makeText(this, R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            onPermissionChecked();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");

    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()){
            return;
        }

        // Selecting one option clears the other, so at most one option is selected when Next is
        // pressed.
        if (v == bluetoothView){
            bluetoothView.setSelected(true);
            wiredView.setSelected(false);
        }else if (v == wiredView){
            bluetoothView.setSelected(false);
            wiredView.setSelected(true);
        }else if (v == nextButton){
            if (bluetoothView.isSelected()) {
                List<String> permissionList = new ArrayList<>();
                // From Android 12 (S), Bluetooth scanning and connecting use the dedicated
                // Bluetooth permissions; earlier versions need location permissions for Bluetooth
                // scanning.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                }else{
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                // The first missing permission triggers one request for the whole list and
                // returns, with the answer arriving in onRequestPermissionsResult. If every
                // permission is already granted, the launch happens immediately.
                for (String permission : permissionList){
                    int checkResult = ContextCompat.checkSelfPermission(this, permission);
                    System.out.println(permission + "==" + checkResult);
                    if (checkResult != PackageManager.PERMISSION_GRANTED){
                        //未授予则统一弹出提示
                        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), PERMISSIONS_REQUEST_ALL);
                        return;
                    }
                }
                onPermissionChecked();
            } else if (wiredView.isSelected()) {
                // The wired screen starts without finishing this one, so pressing back returns
                // here, unlike on the Bluetooth path.
                Intent intent = new Intent(this, com.ot.wired.activity.MainActivity.class);
                startActivity(intent);
            }else{
                // With neither option selected, only a reminder toast is shown.
                Toast.makeText(this, R.string.tip_unselected_communication_mode, Toast.LENGTH_LONG).show();
            }
        }
    }

}
