/*
 * Robolectric test of the bluetooth home's device list. It stores devices with DeviceDao and puts
 * readings into the two static reading maps. It then checks that the home starts TaskService,
 * lists every stored device, shows readings only from TaskService's map, reloads devices on
 * resume, and opens the records and settings screens from its buttons.
 */
package com.ot.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.AppTestBase;
import com.ot.activity.DataRecordActivity;
import com.ot.activity.SettingActivity;
import com.ot.bluetooth.activity.MainActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BluetoothHomeTest extends AppTestBase {

    private void store(String mac) {
        DeviceModel m = new DeviceModel();
        m.setMac(mac);
        m.setName("P-" + mac);
        m.setType(1);
        new DeviceDao(app).create(m);
    }

    /**
     * A fresh reading of 7.05 with two decimals, battery 88 and a nonzero update time; the bean's
     * own mac is empty, so only the map key ties it to a device.
     */
    private static DeviceDataBean bean(float temp) {
        DeviceDataBean b = new DeviceDataBean("", 1, 1, 0);
        b.setData(7.05f);
        b.setDecimalCount(2);
        b.setTemperature(temp);
        b.setBattle(88);
        b.setUpdateTime(1);
        return b;
    }

    @Test
    public void listsStoredDevicesWithTaskServiceReadings() {
        store("AA");
        store("BB");
        TaskService.deviceDataMap.put("AA", bean(25f));
        // BB's reading is only in the USB map, so its row must show dashes and not 30.0℃, even
        // with the wired connection way set below.
        BaseUtils.usbDeviceDataMap.put("BB", bean(30f));
        BaseUtils.connectWay = ConnectWay.WIFRED;
        ActivityController<MainActivity> c = launch(MainActivity.class, new Intent(app, MainActivity.class));
        MainActivity home = c.get();
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        RecyclerView list = home.findViewById(R.id.rv_device);
        waitUntil(() -> list.getChildCount() == 2);
        List<String> row = visibleTexts(list.getChildAt(0));
        // A row shows the name, the type label, the value with its decimals, the unit, the
        // temperature and the battery percentage.
        assertTrue(row.toString(), row.containsAll(List.of("P-AA", "PH", "7.05", "pH", "25.0℃", "88%")));
        row = visibleTexts(list.getChildAt(1));
        assertTrue(row.toString(), row.contains("P-BB") && row.contains("--") && !row.contains("30.0℃"));

        store("CC");
        // A device stored after launch appears only once the home reloads on resume.
        c.pause().resume();
        waitUntil(() -> list.getAdapter().getItemCount() == 3);

        tap(home.findViewById(R.id.ib_record));
        assertEquals(DataRecordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(home.findViewById(R.id.ib_setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
