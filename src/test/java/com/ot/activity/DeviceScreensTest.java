/*
 * Robolectric tests of the device detail screen and the hardware info screen, driven through a
 * wired home activity and a simulated electrode that the shared test base provides. Each test
 * launches the home and lets it poll the electrode. It then opens a screen, taps views and answers
 * the dialogs they show, and checks labels, toasts, started intents and the registers the
 * electrode ends up holding. Checks that follow a write wait with waitUntil instead of asserting
 * straight after the tap, because the label changes only once the instrument has answered.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ot.AppTestBase;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.utils.BaseUtils;
import com.ot.common.db.model.DeviceModel;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.DeviceInfoActivity;
import com.ot.wired.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceScreensTest extends AppTestBase {
    /**
     * Covers the settings that fillSettings places on the electrode, the writes made from the edit
     * dialogs, a confirmed reset, the two buttons that start other screens, and the home's poll
     * staying paused while this screen is open.
     */
    @Test
    public void deviceInfoPausesPollReadsWritesAndResets() {
        MainActivity home = launchIdentifiedWiredHome(6);
        fillSettings();
        electrode.setSilent(true); // the home's first poll goes unanswered: no reading is cached
        // Exactly one poll is allowed to go unanswered before the electrode answers again, so the
        // cache is still empty when the screen opens; the dashes checked at the end depend on
        // this.
        waitUntil(() -> polls() == 1);
        electrode.setSilent(false);
        DeviceInfoActivity info = openDeviceScreen(home);
        // The pause window is timed from here, after the screen opened, so the final wait covers a
        // whole poll period plus a margin.
        long opened = System.currentTimeMillis();
        assertEquals("LS-EC-01", text(info, R.id.tv_name));
        assertEquals(MAC, text(info, R.id.tv_mac));
        assertEquals("300", text(info, R.id.tv_rate));
        assertEquals("5", text(info, R.id.tv_addr));
        assertEquals("98.53%", text(info, R.id.tv_slope));
        assertEquals(info.getString(R.string.text_manual), text(info, R.id.tv_temp_mode));
        assertEquals("23.5℃", text(info, R.id.tv_manual_temp));
        assertEquals(info.getString(R.string.text_1_hour), text(info, R.id.tv_shutdown_time));

        // The row accepts edits because the instrument is in manual mode, as the label above
        // shows; in automatic mode the same tap opens no dialog, which the next test checks.
        tap(info.findViewById(R.id.view_manual_temp));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_temp)).setText("31.5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label changes only after the write has been answered, so the register can be read
        // safely once this wait passes.
        waitUntil(() -> text(info, R.id.tv_manual_temp).equals("31.5℃"));
        assertEquals(31.5f, electrode.getFloat(0x18), 0); // manual mode: the temperature reaches the instrument
        assertEquals(info.getString(R.string.tip_save_config_success), ShadowToast.getTextOfLatestToast());

        tap(info.findViewById(R.id.view_shutdown_time));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        waitUntil(() -> text(info, R.id.tv_shutdown_time).equals(info.getString(R.string.text_2_hour)));
        assertEquals(120, electrode.getRegister(0x4C));

        tap(info.findViewById(R.id.view_reset));
        // The reset is sent only through the dialog's confirm button, not by the first tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        waitUntil(() -> info.getString(R.string.text_reset_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0x37, electrode.getRegister(0x4F));

        // The calibration screen gets the device's MAC as its "mac" extra.
        tap(info.findViewById(R.id.bt_cal));
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(DeviceCalManualActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("mac"));
        tap(info.findViewById(R.id.bt_info));
        next = shadowOf(info).getNextStartedActivity();
        assertEquals(DeviceHardwareInfoActivity.class.getName(), next.getComponent().getClassName());

        // The home's poll stays paused while the screen is up; it shows that no reading was cached.
        waitUntil(() -> System.currentTimeMillis() - opened > MainActivity.TASK_TIME + 500);
        // One poll still: the home ran none in the more than one TASK_TIME that the screen was up.
        assertEquals(1, polls());
        // Dashes stand for "no cached reading", because the home's only poll went unanswered.
        assertEquals("--", text(info, R.id.tv_main_data));
        assertEquals("--", text(info, R.id.tv_temp));
    }

    /**
     * In automatic mode the manual-temperature row does nothing: no dialog opens and no frame is
     * sent, yet the stored value still shows, rounded to one decimal so that 18.25 becomes 18.3.
     */
    @Test
    public void manualTemperatureIsOnlyShownInAutomaticMode() {
        MainActivity home = launchIdentifiedWiredHome(1);
        fillSettings();
        // The screen reports automatic mode below because of the value written to register 0x17.
        electrode.setRegister(0x17, 1);
        electrode.setFloat(0x18, 18.25f);
        waitUntil(() -> BaseUtils.usbDeviceDataMap.get(MAC).getUpdateTime() > 0); // no poll in flight
        DeviceInfoActivity info = openDeviceScreen(home);
        assertEquals(info.getString(R.string.text_auto), text(info, R.id.tv_temp_mode));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Frames counted before the tap; an unchanged count afterwards shows the tap sent nothing
        // to the instrument.
        int sent = electrode.getReceivedFrames().size();

        tap(info.findViewById(R.id.view_manual_temp));
        // The latest dialog is still the same object, so the tap created no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(sent, electrode.getReceivedFrames().size());
        assertEquals("18.3℃", text(info, R.id.tv_manual_temp));
    }

    /**
     * The hardware screen loads its device from the database by the "mac" extra and shows the K
     * row for the type 6 device but not for type 1. It finishes straight away when the extra is
     * missing or matches no stored device.
     */
    @Test
    public void hardwareInfoShowsStoredDeviceAndClosesWithoutOne() {
        launchIdentifiedWiredHome(6);
        Activity info = launch(DeviceHardwareInfoActivity.class,
                new Intent(app, DeviceHardwareInfoActivity.class).putExtra("mac", MAC)).get();
        assertEquals("LS-EC-01", text(info, R.id.tv_name));
        assertEquals(MAC, text(info, R.id.tv_mac));
        assertEquals("2.8.5", text(info, R.id.tv_firmware_version));
        assertEquals("ECCELL-K10", text(info, R.id.tv_hardware_type));
        assertEquals("SN2024001", text(info, R.id.tv_hardware_sn));
        assertEquals("10", text(info, R.id.tv_k));
        assertEquals(View.VISIBLE, info.findViewById(R.id.view_k).getVisibility());

        // A second stored device of type 1, so the K row can be compared with the type 6 device
        // shown above.
        DeviceModel ph = new DeviceModel();
        ph.setMac("0A:0B:0C:0D:0E:0F");
        ph.setName("LS-PH-01");
        ph.setType((byte) 1);
        new DeviceDao(app).create(ph);
        info = launch(DeviceHardwareInfoActivity.class,
                new Intent(app, DeviceHardwareInfoActivity.class).putExtra("mac", ph.getMac())).get();
        assertEquals(View.GONE, info.findViewById(R.id.view_k).getVisibility());

        // Both a launch with no "mac" extra and one with an address no device has must leave the
        // activity finishing.
        assertTrue(launch(DeviceHardwareInfoActivity.class,
                new Intent(app, DeviceHardwareInfoActivity.class)).get().isFinishing());
        assertTrue(launch(DeviceHardwareInfoActivity.class,
                new Intent(app, DeviceHardwareInfoActivity.class).putExtra("mac", "FF:FF:FF:FF:FF:FF")).get().isFinishing());
    }
}
