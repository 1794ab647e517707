/*
 * Runs the app's entry points under Robolectric and checks the index screen: MainApplication's
 * onCreate with an electrode on the bus, the index restoring saved settings into static fields,
 * and its Next button either warning, requesting Bluetooth permissions or starting one of the two
 * home screens. Every screen comes from index(), and every started activity is read back through
 * next(). Each call to next() consumes one recorded start, so an assertNull(next()) proves that
 * nothing further was started.
 */
package com.ot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cn.wch.uartlib.WCHUARTManager;


import com.ot.activity.IndexActivity;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.oem.iletx.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
    /**
     * The permissions the Bluetooth path must request, in the exact order the permission check
     * asserts.
     */
    private static final String[] BT = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

    private IndexActivity index() {
        return launch(IndexActivity.class, new Intent(app, IndexActivity.class)).get();
    }

    private Intent next() {
        // Takes the next activity start recorded for the application, so repeated calls walk
        // through the starts; null once none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void appStartShowsIndex() throws Exception {
        assertTrue(app instanceof MainApplication);
        // Set to 2 so that the 1 asserted after onCreate can only have been written by onCreate
        // itself.
        BaseUtils.language = 2;
        plugElectrode(1, true);
        // The WCH manager must already enumerate the plugged electrode before onCreate runs.
        assertEquals(1, WCHUARTManager.getInstance().enumDevice().size());
        PrintStream out = System.out;
        // onCreate's console output is captured into a buffer, and System.out is put back in
        // finally so a throwing onCreate does not swallow later output.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            app.onCreate();
        } finally {
            System.setOut(out);
        }
        // The captured text doubles as the assertion message, so a failure prints what onCreate
        // wrote.
        assertTrue(buf.toString(), buf.toString().contains("int == 0.39999"));
        assertEquals(1, BaseUtils.language);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(IndexActivity.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
    }

    @Test
    public void indexRestoresSettingsAndSelectsOneWay() {
        // commit writes synchronously, so the values are stored before the index screen reads
        // them.
        app.getSharedPreferences("sp_dj", 0).edit().putInt("key_temp_unit", 2).putInt("key_language", 2)
                .putInt("key_data_decimal", 3).putInt(BaseUtils.KEY_AUTO_SAVE_TIME, 30)
                .putInt("key_data_collect_mode", 2).commit();
        // Zeroed first so the asserted 3, 30 and 2 can only have come from the preferences.
        BaseUtils.dataDecimal = BaseUtils.autoSaveTime = BaseUtils.dataCollecMode = 0;
        IndexActivity a = index();
        assertEquals(2, TemperatureUtils.tempUnit);
        assertEquals(2, BaseUtils.language);
        assertEquals(3, BaseUtils.dataDecimal);
        assertEquals(30, BaseUtils.autoSaveTime);
        assertEquals(2, BaseUtils.dataCollecMode);
        View bt = a.findViewById(R.id.view_bluetooth), wired = a.findViewById(R.id.view_wired);
        // Next with neither mode selected only shows a toast and starts nothing.
        tap(a.findViewById(R.id.bt_next));
        assertEquals(a.getString(R.string.tip_unselected_communication_mode), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        tap(bt);
        // Selecting one mode deselects the other, in both directions.
        assertTrue(bt.isSelected() && !wired.isSelected());
        tap(wired);
        assertTrue(!bt.isSelected() && wired.isSelected());
        BaseUtils.dataDecimal = 2; // defaults back for later tests
        BaseUtils.autoSaveTime = 5;
        BaseUtils.dataCollecMode = 1;
    }

    @Test
    public void bluetoothNextChecksPermissions() {
        IndexActivity a = index();
        tap(a.findViewById(R.id.view_bluetooth));
        tap(a.findViewById(R.id.bt_next));
        // Robolectric records the permission request as a started activity with this action;
        // taking it here lets the following assertNull show that nothing else was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertNull(next());
        // The request code is 0x10, and the same code is passed back in the simulated results.
        assertEquals(0x10, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(BT), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // One denied result among three is enough for the denial toast and the settings dialog.
        a.onRequestPermissionsResult(0x10, BT, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertEquals(a.getString(R.string.msg_permission_denied), ShadowToast.getTextOfLatestToast());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The positive button opens this app's details page in system settings while the index
        // stays open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = next();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertFalse(a.isFinishing());

        // With all three granted, Next passes the check; the looper is advanced 60 ms so that a
        // start posted with a delay has run before the intent is read.
        shadowOf(app).grantPermissions(BT);
        tap(a.findViewById(R.id.bt_next));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(com.ot.bluetooth.activity.MainActivity.class.getName(), next().getComponent().getClassName());
        // Unlike the wired path, the Bluetooth path finishes the index.
        assertTrue(a.isFinishing());

        IndexActivity b = index();
        // A fresh index where the first permission is denied; the dialog's negative button
        // finishes it without starting anything.
        b.onRequestPermissionsResult(0x10, BT, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        assertNull(next());
    }

    @Test
    public void wiredNextOpensWiredHome() {
        IndexActivity a = index();
        tap(a.findViewById(R.id.view_wired));
        tap(a.findViewById(R.id.bt_next));
        // The wired home starts at once and the index stays open.
        assertEquals(com.ot.wired.activity.MainActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(a.isFinishing());
    }
}
