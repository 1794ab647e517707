package com.ot.wired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.AppTestBase;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.MainActivity;

import org.junit.Test;

public class WiredHomeTest extends AppTestBase {

    @Test
    public void attachIdentifiesStoresAndPolls() {
        MainActivity home = launchIdentifiedWiredHome(6);
        DeviceModel device = new DeviceDao(app).findByMac("01:02:03:04:05:06");
        assertNotNull(device);
        assertEquals("LS-EC-01", device.getName());
        assertEquals("1.2.3", device.getFirmwareVersion());
        assertEquals("HW-PH1", device.getHardwareType());
        assertEquals(7, device.getK());
        waitUntil(() -> BaseUtils.usbDeviceDataMap.get("01:02:03:04:05:06").getUpdateTime() > 0);
        RecyclerView list = home.findViewById(R.id.rv_device);
        waitUntil(() -> list.getChildCount() == 1);
        System.out.println(visibleTexts(list));
    }
}
