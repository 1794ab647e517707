/*
 * Robolectric tests of the wired home screen, covering identification, polling, saving, navigation
 * and detaching. Most tests call launchIdentifiedWiredHome with a device type and then wait for
 * polling to fill three things: the live reading in BaseUtils.usbDeviceDataMap, the stored device
 * row and the device list. A test that registers itself with EventBus collects each posted
 * WiredCommonMessageEvent intent in posted, and must unregister before it ends. The static helpers
 * records and bean are also imported by WiredRulesTest.
 */
package com.ot.wired;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.AppTestBase;
import com.ot.MainApplication;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.DatabaseHelper;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.MainActivity;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WiredHomeTest extends AppTestBase {
    /**
     * Copy-on-write because EventBus delivers on the posting thread, which can differ from the
     * test thread streaming over this list in posts201.
     */
    final List<Intent> posted = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(WiredCommonMessageEvent e) {
        posted.add(e.getIntent());
    }

    /**
     * Counts collected intents whose command extra is 201 and whose mac extra equals mac; a
     * missing mac becomes the string "null" through String.valueOf, so posts201("null") counts
     * events that carry no mac.
     */
    long posts201(String mac) {
        return posted.stream().filter(i -> i.getIntExtra("command", 0) == 201
                && String.valueOf(i.getStringExtra("mac")).equals(mac)).count();
    }

    static List<DeviceDataModel> records(int way) throws Exception {
        // Loads every saved reading and keeps those of one way; in these tests way 1 follows the
        // save button and way 2 the automatic save.
        List<DeviceDataModel> r = new ArrayList<>(DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getDao(DeviceDataModel.class).queryForAll());
        r.removeIf(m -> m.getWay() != way);
        return r;
    }

    static DeviceDataBean bean() {
        return BaseUtils.usbDeviceDataMap.get(MAC);
    }

    @Test
    public void noUsbHostToastsAndExits() {
        // Without the USB host feature the home screen is expected to show the toast checked below
        // and call System.exit.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", false);
        int[] exit = {-1};
        // Allows every permission but turns System.exit into a SecurityException, so the JVM keeps
        // running and the status is recorded; exit starts at -1, so the assertion below proves
        // exit(0) was called.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }

            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException();
            }
        });
        try {
            launch(MainActivity.class, new Intent(app, MainActivity.class));
        } catch (RuntimeException expected) {
        } finally {
            // Restored in finally so later tests run without the exit hook.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        assertEquals("系统不支持USB Host功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachIdentifiesStoresAndShows() {
        // Type 6 identifies as the EC device, whose K is read as 7; the garbled-frame count of 0
        // shows every reply parsed.
        MainActivity home = launchIdentifiedWiredHome(6);
        assertEquals(0, electrode.getGarbledFrameCount());
        DeviceModel device = new DeviceDao(app).findByMac(MAC);
        assertEquals("LS-EC-01", device.getName());
        assertEquals("2.8.5", device.getFirmwareVersion()); // register 0x0285: unsigned bytes
        assertEquals("ECCELL-K10", device.getHardwareType()); // ten characters, up to 0x00B3
        assertEquals("SN2024001", device.getHardwareSn());
        assertEquals(7, device.getK());
        RecyclerView list = home.findViewById(R.id.rv_device);
        waitUntil(() -> visibleTexts(list).contains("LS-EC-01"));
    }

    @Test
    public void pollingCachesShowsAndReportsStall() {
        MainActivity home = launchIdentifiedWiredHome(6);
        // Registered after identification, and unregistered at the end so later tests do not
        // deliver events into this instance.
        EventBus.getDefault().register(this);
        waitUntil(() -> posts201(MAC) > 0);
        assertEquals(7.05f, bean().getData(), 0);
        assertEquals(25.0f, bean().getTemperature(), 0);
        assertEquals(88, bean().getBattle());
        waitUntil(() -> visibleTexts(home.findViewById(R.id.rv_device)).containsAll(List.of("7.05", "25.0℃", "88%")));
        // Once the electrode stops answering, an event without a mac is expected; the wait is
        // retried once if the first gives up with an AssertionError, allowing for a longer delay.
        electrode.setSilent(true);
        try {
            waitUntil(() -> posts201("null") > 0);
        } catch (AssertionError tenSecondsNotUp) {
            waitUntil(() -> posts201("null") > 0);
        }
        // Letting one more poll pass before the final count checks that the missing-mac event is
        // posted once, not on every poll.
        long n = polls();
        waitUntil(() -> polls() > n);
        EventBus.getDefault().unregister(this);
        assertEquals(1, posts201("null"));
    }

    @Test
    public void autoSavesFreshReadingsEveryAutoSaveTime() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; with an auto-save time of 3 set before launch, exactly
        // one way-2 row is expected once three polls have run.
        app.getSharedPreferences("sp_dj", 0).edit().putInt(BaseUtils.KEY_AUTO_SAVE_TIME, 3).commit();
        launchIdentifiedWiredHome(1);
        waitUntil(() -> polls() >= 3);
        List<DeviceDataModel> saved = records(2);
        assertEquals(1, saved.size());
        assertEquals(7.05f, saved.get(0).getData(), 0);
        assertEquals("LS-PH-01", saved.get(0).getName());
        // Silencing the electrode and backdating the update time by 60001 ms leaves a reading over
        // a minute old; the count taken here must not grow over two more polls.
        electrode.setSilent(true);
        waitUntil(() -> polls() >= 4);
        bean().setUpdateTime(System.currentTimeMillis() - 60001);
        int fresh = records(2).size();
        waitUntil(() -> polls() >= 6);
        assertEquals(fresh, records(2).size());
    }

    @Test
    public void saveButtonSavesUpdatedDevice() throws Exception {
        MainActivity home = launchIdentifiedWiredHome(1);
        // Status 1 is one of the conditions the save button requires.
        waitUntil(() -> bean().getStatus() == 1);
        tap(home.findViewById(R.id.ib_save));
        assertEquals(home.getString(R.string.tip_manual_save_data), ShadowToast.getTextOfLatestToast());
        List<DeviceDataModel> saved = records(1);
        assertEquals(1, saved.size());
        assertEquals(MAC, saved.get(0).getMac());
        assertEquals(7.05f, saved.get(0).getData(), 0);
    }

    @Test
    public void buttonsAndDeviceTapOpenScreens() {
        MainActivity home = launchIdentifiedWiredHome(1);
        RecyclerView list = home.findViewById(R.id.rv_device);
        waitUntil(() -> list.getChildCount() == 1);
        // Views and expected activity classes match by index; getNextStartedActivity consumes each
        // start, so every pass sees only its own tap's intent, and only the device row's intent
        // carries the mac.
        View[] taps = {home.findViewById(R.id.ib_record), home.findViewById(R.id.ib_setting), list.getChildAt(0)};
        String[] opened = {"com.ot.activity.DataRecordActivity", "com.ot.activity.SettingActivity",
                "com.ot.wired.activity.DeviceInfoActivity"};
        Intent started = null;
        for (int i = 0; i < 3; i++) {
            tap(taps[i]);
            started = shadowOf(home).getNextStartedActivity();
            assertEquals(opened[i], started.getComponent().getClassName());
        }
        assertEquals(MAC, started.getStringExtra("mac"));
    }

    @Test
    public void detachGoesToBluetoothHomeAlsoAfterReplug() throws InterruptedException {
        plugElectrode(1, true);
        // Timer threads present before launch are removed from those after, leaving the threads
        // this home started; exactly one is expected.
        Set<Thread> before = timerThreads();
        ActivityController<MainActivity> first = launch(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class));
        Set<Thread> pollTimer = timerThreads();
        pollTimer.removeAll(before);
        // serialModel 1 means a wired device is identified; 0 after the final unplug means none.
        waitUntil(() -> MainActivity.serialModel == 1);
        unplug();
        waitUntil(first.get()::isFinishing);
        first.pause().stop().destroy();
        assertEquals(1, pollTimer.size());
        for (Thread timer : pollTimer) {
            // Waits at most 3000 ms; a thread still alive then means the destroyed home kept
            // polling.
            timer.join(3000);
            assertFalse(timer.isAlive()); // the destroyed home's poll timer has stopped
        }

        MainActivity home = launchIdentifiedWiredHome(1); // plugged in again: a new wired home
        List<Integer> codes = new ArrayList<>();
        // Collects the codes the application-wide USB listener receives on the second unplug, then
        // clears it so it does not outlive this test.
        MainApplication.usbListener = codes::add;
        unplug();
        waitUntil(home::isFinishing);
        MainApplication.usbListener = null;
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.ot.bluetooth.activity.MainActivity", started.getComponent().getClassName());
        assertEquals(List.of(2), codes);
        assertEquals(0, MainActivity.serialModel);
    }
}
