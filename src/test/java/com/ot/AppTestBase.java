/*
 * Shared set-up of the tests: a Robolectric device with the USB host feature, the app's static state
 * reset, a simulated electrode plugged in behind the CH343 through the WCH stand-in, and helpers
 * that let the main looper run until a condition holds.
 */
package com.ot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.android.ClickUtils;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.DeviceInfoActivity;
import com.ot.wired.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sim.electrode.SimulatedElectrode;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected UsbDevice usbDevice;
    protected SimulatedElectrode electrode;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        BaseUtils.usbDeviceDataMap.clear();
        TaskService.deviceDataMap.clear();
        MainActivity.selectMac = "";
        MainActivity.serialModel = 0;
        TemperatureUtils.tempUnit = 1;
    }

    @After
    public void tearDownDevice() throws Exception {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the test
            }
        }
        // The destroyed home has cancelled its poll timer: let a tick already running end before the
        // database closes.
        for (Thread thread : timerThreads()) {
            thread.join(500);
        }
        SimulatedElectrode.detachAll();
    }

    /** The live threads of java.util.Timer instances. */
    protected static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    /** The address of the electrode that plugElectrode plugs in. */
    protected static final String MAC = "01:02:03:04:05:06";

    /** Plugs a type-N electrode (address MAC) into the USB bus, with or without permission. */
    protected SimulatedElectrode plugElectrode(int type, boolean permission) {
        usbDevice = SimulatedElectrode.newUsbDevice("/dev/bus/usb/001/002");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, permission);
        electrode = new SimulatedElectrode();
        electrode.attachTo(usbDevice);
        electrode.setAddress(new byte[]{1, 2, 3, 4, 5, 6});
        electrode.setRegister(0x0050, type);
        electrode.setRegister(0x00AA, 0x0285);
        electrode.setText(0x00AE, "ECCELL-K10");
        electrode.setText(0x00B4, "SN2024001");
        electrode.setRegister(0x0049, 7);
        electrode.setFloat(0x0000, 7.05f);
        electrode.setFloat(0x0002, 25.0f);
        electrode.setFloat(0x0004, 12.5f);
        electrode.setFloat(0x0080, 88f);
        return electrode;
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup();
    }

    /** The wired home as the USB attach intent starts it, with the identification finished. */
    protected MainActivity launchIdentifiedWiredHome(int type) {
        plugElectrode(type, true);
        MainActivity home = launch(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class)).get();
        waitUntil(() -> MainActivity.serialModel == 1);
        return home;
    }

    /** The electrode's settings registers: rate code 44, address 5, slope 0.9853, manual mode at 23.5, shutdown 60. */
    protected void fillSettings() {
        electrode.setRegister(0x14, 44);
        electrode.setRegister(0x15, 1);
        electrode.setRegister(0x16, 5);
        electrode.setFloat(52, 0.9853f);
        electrode.setRegister(0x17, 0);
        electrode.setFloat(0x18, 23.5f);
        electrode.setRegister(0x4C, 60);
    }

    /** Unplugs the electrode's USB device, as the bus reports it. */
    protected void unplug() {
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** The live-reading requests (two registers from 0x0000) the electrode has received. */
    protected long polls() {
        return electrode.getReceivedFrames().stream().filter(f -> f[1] == 3 && f[2] == 0 && f[3] == 0).count();
    }

    /** The device screen as a tap on the home's list opens it, once its settings read has finished. */
    protected DeviceInfoActivity openDeviceScreen(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.rv_device);
        waitUntil(() -> list.getChildCount() == 1);
        tap(list.getChildAt(0));
        DeviceInfoActivity info = launch(DeviceInfoActivity.class, shadowOf(home).getNextStartedActivity()).get();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return info;
    }

    /** The identified wired home's device screen, opened right after its first poll cached a reading (none in flight). */
    protected DeviceInfoActivity openDeviceScreenAfterReading(int type) {
        MainActivity home = launchIdentifiedWiredHome(type);
        waitUntil(() -> BaseUtils.usbDeviceDataMap.get(MainActivity.selectMac).getUpdateTime() > 0);
        return openDeviceScreen(home);
    }

    /** Taps a view past the app's fast-click guard, whose last-click time is static and outlives a test. */
    public static void tap(View view) {
        ClickUtils.isFastClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a TextView on the screen. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds of real time. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews (buttons included) below a view. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
