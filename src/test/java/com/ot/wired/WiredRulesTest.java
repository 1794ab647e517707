/*
 * Robolectric tests of rules the wired home applies when identifying, reading and saving: unknown
 * types, missing USB permission, attach through onNewIntent, naming, clamping, and the checks a
 * manual save makes. Tests plug in an electrode of a given type, launch MainActivity, and inspect
 * DeviceDao rows, BaseUtils.usbDeviceDataMap or saved way-1 records through helpers imported from
 * WiredHomeTest.
 */
package com.ot.wired;

import static com.ot.wired.WiredHomeTest.*;
import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import cn.wch.uartlib.WCHUARTManager;

import com.ot.AppTestBase;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WiredRulesTest extends AppTestBase {

    /**
     * An explicit USB attach action aimed at MainActivity.
     */
    Intent attach() {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class);
    }

    @Test
    public void unknownTypeToastsAndStoresNothing() {
        // Type 9 is not recognised: a toast, and no device row, reading or serial mode.
        plugElectrode(9, true);
        MainActivity home = launch(MainActivity.class, attach()).get();
        waitUntil(() -> home.getString(R.string.text_unknow_device).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new DeviceDao(app).findAllList().isEmpty());
        assertTrue(BaseUtils.usbDeviceDataMap.isEmpty());
        assertEquals(0, MainActivity.serialModel);
    }

    @Test
    public void withoutPermissionAsksForIt() {
        plugElectrode(1, false);
        launch(MainActivity.class, attach());
        // No frame is written without permission; FLAG_NO_CREATE makes getBroadcast return null
        // unless a PendingIntent with the device name's hash as request code and the same intent
        // already exists.
        assertTrue(electrode.getReceivedFrames().isEmpty());
        // the stand-in's requestPermission hands UsbManager this PendingIntent
        assertNotNull(PendingIntent.getBroadcast(app, usbDevice.getDeviceName().hashCode(),
                new Intent(WCHUARTManager.ACTION_USB_PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void attachByNewIntentTakesNextFreeName() {
        DeviceDao dao = new DeviceDao(app);
        // Names LS-PH-01 to LS-PH-09 are taken, so the next free name must be LS-PH-10.
        for (int i = 1; i < 10; i++) {
            DeviceModel taken = new DeviceModel();
            taken.setName("LS-PH-0" + i);
            taken.setMac("M" + i);
            dao.create(taken);
        }
        plugElectrode(1, true);
        // A plain launch is not an attach, so nothing is sent until newIntent delivers one.
        ActivityController<MainActivity> home = launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(electrode.getReceivedFrames().isEmpty());
        home.newIntent(attach());
        waitUntil(() -> MainActivity.serialModel == 1);
        assertEquals("LS-PH-10", dao.findByMac(MAC).getName());
    }

    @Test
    public void ionReadingIsClampedAndOnlyEcReadsK() {
        // Type 3 with register 0x0002 set to 5 stores temp mode 1 and K 0.
        plugElectrode(3, true).setRegister(0x0002, 5);
        launch(MainActivity.class, attach());
        waitUntil(() -> MainActivity.serialModel == 1);
        DeviceModel device = new DeviceDao(app).findByMac(MAC);
        assertEquals(1, device.getTempMode());
        assertEquals(0, device.getK());
        // Readings are clamped: 1200000 reads as 999999 and 0.004 as 0.01.
        electrode.setFloat(0x0000, 1200000f);
        waitUntil(() -> bean().getData() == 999999f);
        electrode.setFloat(0x0000, 0.004f);
        waitUntil(() -> bean().getData() == 0.01f);
    }

    @Test
    public void saveNeedsFreshUpdateStatusOneAndBattery() throws Exception {
        MainActivity home = launchIdentifiedWiredHome(1);
        // Silence keeps polling from overwriting the hand-set fields; each step breaks one
        // condition (update 6000 ms old, battery 0, status 0) before all are met.
        electrode.setSilent(true);
        DeviceDataBean b = bean();
        b.setStatus(1);
        b.setBattle(88);
        b.setUpdateTime(System.currentTimeMillis() - 6000);
        assertEquals(0, save(home));
        b.setUpdateTime(System.currentTimeMillis());
        b.setBattle(0);
        assertEquals(0, save(home));
        b.setBattle(88);
        b.setStatus(0);
        assertEquals(0, save(home));
        b.setStatus(1);
        assertEquals(1, save(home));
    }

    /**
     * Taps save and returns the way-1 record count, which grows only when a save is accepted.
     */
    int save(MainActivity home) throws Exception {
        tap(home.findViewById(R.id.ib_save));
        return records(1).size();
    }
}
