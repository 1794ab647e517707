/*
 * Robolectric tests of the settings screen: temperature unit, language, collection mode, auto save
 * interval, clearing data and the version label. Each choice is checked where it lands: in the
 * "sp_dj" shared preferences read through sp(), in static fields of BaseUtils and
 * TemperatureUtils, and in what other screens show after they resume. Those statics outlive any
 * single activity, so several tests set them before launching, and the auto save test restores the
 * two it changes at the end.
 */
package com.ot.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ot.AppTestBase;
import com.ot.bluetooth.activity.MainActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.oem.iletx.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private SettingActivity settings() {
        return launch(SettingActivity.class, new Intent(app, SettingActivity.class)).get();
    }

    /**
     * Returns -1 for a key never written, which lets a test tell an unsaved choice from a saved
     * one.
     */
    private int sp(String key) {
        return app.getSharedPreferences("sp_dj", 0).getInt(key, -1);
    }

    /**
     * Reads the message text of the screen's confirm dialog.
     */
    private static String text(Dialog d) {
        return ((TextView) d.findViewById(R.id.result_tips)).getText().toString();
    }

    /**
     * Gives a bean a reading, an update time of 1 and one cached entry, so a later reset shows up
     * as update time 0 and an empty cache.
     */
    private static DeviceDataBean fill(DeviceDataBean b) {
        b.setData(7f);
        b.setTemperature(25f);
        b.setUpdateTime(1);
        b.addCache(1, 7f, 25f, 1);
        return b;
    }

    /**
     * Choosing Fahrenheit saves 2 and Celsius saves 1, and the bluetooth home shows the converted
     * reading once it resumes, 25 ℃ as 77.0℉.
     */
    @Test
    public void temperatureUnitSavedAndShown() {
        DeviceModel m = new DeviceModel();
        m.setMac("AA");
        m.setType(1);
        new DeviceDao(app).create(m);
        // AA's reading goes in TaskService's map, which is where the bluetooth home looks for it.
        TaskService.deviceDataMap.put("AA", fill(new DeviceDataBean("AA", 1, 1, 0)));
        ActivityController<MainActivity> home = launch(MainActivity.class, new Intent(app, MainActivity.class));
        View list = home.get().findViewById(R.id.rv_device);
        SettingActivity s = settings();
        tap(s.findViewById(R.id.tv_t_f));
        assertEquals(2, sp("key_temp_unit"));
        // The home picks up the new unit only after a pause and a resume.
        home.pause().resume();
        waitUntil(() -> visibleTexts(list).contains("77.0℉"));
        tap(s.findViewById(R.id.tv_t_c));
        assertEquals(1, sp("key_temp_unit"));
        home.pause().resume();
        waitUntil(() -> visibleTexts(list).contains("25.0℃"));
    }

    /**
     * getTemp converts to Fahrenheit under unit 2 and rounds to one decimal: 0.25 gives 32.45,
     * shown as 32.5; -40 is the same on both scales; NaN passes through unchanged. Under unit 1
     * only the rounding applies, so 25.05 becomes 25.1.
     */
    @Test
    public void temperatureRules() {
        TemperatureUtils.tempUnit = 2;
        assertEquals(-40f, TemperatureUtils.getTemp(-40f), 0);
        assertEquals(32.5f, TemperatureUtils.getTemp(0.25f), 0);
        assertTrue(Float.isNaN(TemperatureUtils.getTemp(Float.NaN)));
        TemperatureUtils.tempUnit = 1;
        assertEquals(25.1f, TemperatureUtils.getTemp(25.05f), 0);
    }

    /**
     * Choosing a language asks first and saves nothing until confirmed. Confirming saves 2 for
     * English or 1 for Chinese, finishes the settings screen and restarts the home for the current
     * connection way in a fresh task.
     */
    @Test
    public void languageConfirmedRestartsHome() {
        BaseUtils.connectWay = ConnectWay.BLUETOOTH;
        SettingActivity s = settings();
        tap(s.findViewById(R.id.tv_language_en));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.tip_change_language), text(d));
        assertEquals(-1, sp("key_language"));
        tap(d.findViewById(R.id.bt_confirm));
        assertEquals(2, sp("key_language"));
        assertTrue(s.isFinishing());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Together the two flags clear the old task, so the home is rebuilt under the new
        // language, as its English title shows.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        MainActivity home = launch(MainActivity.class, i).get();
        assertEquals("Device List", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());

        // With the wired connection way, the restart targets the wired home instead.
        BaseUtils.connectWay = ConnectWay.WIFRED;
        s = settings();
        tap(s.findViewById(R.id.tv_language_zh));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        assertEquals(1, sp("key_language"));
        assertEquals(com.ot.wired.activity.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Switching the collection mode shows the auto save card only in mode 2 and resets the beans
     * in both the USB map and TaskService's map; tapping the mode already in force leaves them
     * untouched.
     */
    @Test
    public void collectionModeTogglesCardAndResetsBeans() {
        BaseUtils.dataCollecMode = 1;
        DeviceDataBean[] beans = {new DeviceDataBean("U", 1, 1, 0), new DeviceDataBean("T", 1, 1, 0)};
        BaseUtils.usbDeviceDataMap.put("U", beans[0]);
        TaskService.deviceDataMap.put("T", beans[1]);
        SettingActivity s = settings();
        View card = s.findViewById(R.id.view_auto_save);
        assertEquals(View.GONE, card.getVisibility());
        // Taps mode 2, mode 2 again, then mode 1, refilling the beans before each tap so that each
        // reset can be seen.
        for (int i = 0; i < 3; i++) {
            int mode = i < 2 ? 2 : 1;
            for (DeviceDataBean b : beans) {
                fill(b);
            }
            tap(s.findViewById(mode == 2 ? R.id.tv_model_cont : R.id.tv_model_single));
            assertEquals(mode, sp("key_data_collect_mode"));
            assertEquals(mode == 2 ? View.VISIBLE : View.GONE, card.getVisibility());
            for (DeviceDataBean b : beans) {
                // the second tap hits the mode in force and changes nothing
                assertEquals(i == 1 ? 1 : 0, b.getUpdateTime());
                // A reset empties the cache as well as zeroing the update time.
                assertEquals(i == 1, !b.getCacheList().isEmpty());
            }
        }
    }

    /**
     * The label follows the bar while it moves, but the interval is saved to preferences and
     * BaseUtils only when the bar is released.
     */
    @Test
    public void autoSaveLabelFollowsAndSavesOnRelease() {
        // Mode 2 makes the auto save card apply; both statics are put back at the end because
        // other tests rely on their values.
        BaseUtils.autoSaveTime = 5;
        BaseUtils.dataCollecMode = 2;
        SettingActivity s = settings();
        SeekBar bar = s.findViewById(R.id.sk_time);
        TextView label = s.findViewById(R.id.tv_time);
        // Moving the bar updates the label but saves nothing yet, as the -1 below confirms.
        bar.setProgress(30);
        assertEquals("30" + s.getString(R.string.text_second), label.getText().toString());
        assertEquals(-1, sp(BaseUtils.KEY_AUTO_SAVE_TIME));
        // Robolectric does not simulate the touch, so the release is delivered by calling the
        // screen's own listener directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(30, sp(BaseUtils.KEY_AUTO_SAVE_TIME));
        assertEquals(30, BaseUtils.autoSaveTime);
        BaseUtils.autoSaveTime = 5;
        BaseUtils.dataCollecMode = 1;
    }

    /**
     * Clearing data needs the confirm button: cancel closes the dialog and keeps the stored
     * reading.
     */
    @Test
    public void clearDataAfterConfirmAndVersionShown() throws Exception {
        DeviceDataDao dao = new DeviceDataDao(app);
        DeviceDataModel m = new DeviceDataModel();
        m.setMac("AA");
        dao.create(m);
        SettingActivity s = settings();
        // The label is compared with the installed package's versionName, which must not be empty
        // for the comparison to mean anything.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        assertEquals(version, ((TextView) s.findViewById(R.id.tv_version)).getText().toString());
        View clear = s.findViewById(R.id.view_data_clear);
        tap(clear);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.text_clear_confirm), text(d));
        tap(d.findViewById(R.id.bt_cancel));
        assertFalse(d.isShowing());
        assertEquals(1, dao.findDateByDeviceList().size());
        tap(clear);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        assertTrue(dao.findDateByDeviceList().isEmpty());
        assertEquals(s.getString(R.string.text_clear_cache_finish), ShadowToast.getTextOfLatestToast());
    }
}
