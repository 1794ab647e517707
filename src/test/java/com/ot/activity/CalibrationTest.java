/*
 * Drives the pH calibration screens of a type-1 electrode, reached by way of the identified wired
 * home and its device screen. The tests check both what the screens show and which registers the
 * simulated electrode ends up holding. Each test enters through manualCalibration(), and the
 * static reading counts are lowered before and restored after every test so that a point settles
 * quickly. Input dialogs are filled with enter() and answered with confirm(). calibratePointOne()
 * is shared by the manual and automatic screens.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ot.AppTestBase;
import com.ot.activity.connected.DeviceCalActivity;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.DeviceInfoActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Both calibration screens on a type-1 instrument answered through the wired home. */
public class CalibrationTest extends AppTestBase {
    @Before
    public void fewReadings() {
        BaseUtils.calTestTimes = 2; // stable after two readings instead of eight (one a second)
        BaseUtils.calWaitTimes = 0;
    }

    @After
    public void restoreReadings() {
        // These statics outlive a test, so their usual values are put back for later tests.
        BaseUtils.calTestTimes = 5;
        BaseUtils.calWaitTimes = 3;
    }

    /** The way in: the wired home, a tap on its device (the device screen pauses the home's poll), Calibration. */
    private ActivityController<DeviceCalManualActivity> manualCalibration() {
        DeviceInfoActivity info = openDeviceScreenAfterReading(1);
        tap(info.findViewById(R.id.bt_cal));
        // The controller rather than the activity is returned so the model-button test can pause
        // the manual screen before the next one comes up.
        return launch(DeviceCalManualActivity.class, shadowOf(info).getNextStartedActivity());
    }

    private static AlertDialog dialog() {
        // Throws ClassCastException when the newest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the click posts to the main thread run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(String value) {
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(value);
        // There is no idle after the click, so a toast for refused input can be read at once while
        // the dialog is still open.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void calibratePointOne(Activity cal) {
        // Waits for the first point's ready mark as well as an enabled Start, then taps Start and
        // waits until the point's status reads as already calibrated.
        waitUntil(() -> cal.findViewById(R.id.ib_start).isEnabled()
                && cal.findViewById(R.id.iv_ready1).getVisibility() == View.VISIBLE);
        tap(cal.findViewById(R.id.ib_start));
        waitUntil(() -> text(cal, R.id.tv_status1).equals(cal.getString(R.string.tip_already_cal)));
        // 12.5 is the live reading plugElectrode put at 0x0004, so register 40 receiving it shows
        // the point took the current voltage.
        assertEquals(12.5f, electrode.getFloat(40), 0);
    }

    @Test
    public void manualCalibrationCalibratesNextAndSaves() {
        DeviceCalManualActivity cal = manualCalibration().get();
        // The 0.98 put at 0x32 is what the result dialog later shows as 980.00.
        electrode.setFloat(0x32, 0.98f);
        tap(cal.findViewById(R.id.ib_start));
        // A non-numeric value is refused with a toast and leaves the input dialog open.
        enter("abc");
        assertEquals(cal.getString(R.string.text_input_cal_correct_value), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        enter("7.00");
        confirm();
        calibratePointOne(cal);
        assertEquals("mV：12.5", text(cal, R.id.tv_voltage1));
        // The entered 7.00 reaches register 30 as the first point's pH.
        assertEquals(7.0f, electrode.getFloat(30), 0);
        assertTrue(cal.findViewById(R.id.ib_next).isEnabled());

        tap(cal.findViewById(R.id.ib_next));
        enter("4.00");
        confirm();
        assertEquals("PH：4.0", text(cal, R.id.tv_ph2));
        tap(cal.findViewById(R.id.ib_ok));
        // Built from the resource text so the comparison follows the app's language; the 0.98
        // slope appears here as 980.00.
        String result = cal.getString(R.string.tip_cal_result_ph) + String.format("%.2f", 980f);
        waitUntil(() -> dialog().findViewById(R.id.result_tips) != null
                && result.equals(((TextView) dialog().findViewById(R.id.result_tips)).getText().toString()));
        // Register 0x1C holds 1 once OK has completed.
        assertEquals(1, electrode.getRegister(0x1C));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // Confirming the result closes the calibration screen.
        assertTrue(cal.isFinishing());
    }

    @Test
    public void pointIsReadyOnlyWhenTheNewestReadingsLieWithinTwo() {
        DeviceCalManualActivity cal = manualCalibration().get();
        tap(cal.findViewById(R.id.ib_start));
        enter("7.00");
        confirm();
        // Starting from 12.5, the readings alternate with 15, each 2.5 from the one before, so
        // with two readings needed the ready mark never shows. Each round waits until the screen
        // displays the current value before swapping in the next.
        for (float vo : new float[]{15f, 12.5f, 15f, 12.5f}) {
            String shown = "mV：" + electrode.getFloat(4);
            waitUntil(() -> text(cal, R.id.tv_voltage1).equals(shown));
            electrode.setFloat(4, vo); // the next reading lies 2.5 away
            assertTrue(cal.findViewById(R.id.iv_ready1).getVisibility() != View.VISIBLE);
        }
        // 13.5 lies 1 from the preceding 12.5, within two, so the point becomes ready.
        electrode.setFloat(4, 13.5f);
        waitUntil(() -> cal.findViewById(R.id.iv_ready1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void resetTimesOutWithoutReplyAndClosesOnReply() {
        DeviceCalManualActivity cal = manualCalibration().get();
        // With the electrode not answering, Cancel's reset must end in the failure message.
        electrode.setSilent(true);
        tap(cal.findViewById(R.id.ib_cancel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the reset goes out after a second
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals(cal.getString(R.string.text_operate_fail), message.getText().toString());

        // With replies back, a second Cancel closes the screen and leaves 0x37 in register 0x4D.
        electrode.setSilent(false);
        tap(cal.findViewById(R.id.ib_cancel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(cal::isFinishing);
        assertEquals(0x37, electrode.getRegister(0x4D));
    }

    @Test
    public void modelButtonOpensAutomaticCalibrationOnTheDefaultPoints() {
        // The five default points, each a float taking two registers from 30 upward (30, 32, 34,
        // 36, 38).
        float[] points = {2.05f, 4.12f, 7.38f, 9.87f, 11.96f};
        int[] shown = {R.id.tv_ph1, R.id.tv_ph2, R.id.tv_ph3, R.id.tv_ph4, R.id.tv_ph5};
        ActivityController<DeviceCalManualActivity> manual = manualCalibration();
        for (int i = 0; i < 5; i++) {
            electrode.setFloat(30 + 2 * i, points[i]);
        }
        assertEquals(View.VISIBLE, manual.get().findViewById(R.id.ib_model).getVisibility());
        tap(manual.get().findViewById(R.id.ib_model));
        Intent next = shadowOf(manual.get()).getNextStartedActivity();
        assertEquals(DeviceCalActivity.class.getName(), next.getComponent().getClassName());
        // Model finishes the manual screen and starts the automatic one.
        assertTrue(manual.get().isFinishing());
        // As Android does: the finishing screen pauses, the new one comes up, and only then is the old one destroyed.
        manual.pause();
        DeviceCalActivity cal = launch(DeviceCalActivity.class, next).get();
        // Waiting for the fifth point means all five reads have completed.
        waitUntil(() -> text(cal, R.id.tv_ph5).equals("PH：11.96"));
        for (int i = 0; i < 5; i++) {
            int register = 30 + 2 * i;
            assertEquals("PH：" + points[i], text(cal, shown[i]));
            // Each point register is read exactly once, counted as read frames (function byte 3,
            // like those polls() counts) whose start address matches.
            assertEquals(1, electrode.getReceivedFrames().stream().filter(f -> f[1] == 3 && f[3] == register).count());
        }
        tap(cal.findViewById(R.id.ib_start));
        // The automatic screen asks for no value, so the Start tap only needs confirming.
        confirm();
        calibratePointOne(cal);
        // Calibrating the first point rewrites register 30 with 2.05; the last word written there
        // is the low 16 bits of its float bits.
        assertEquals(Integer.valueOf(Float.floatToIntBits(2.05f) & 0xFFFF), electrode.getLastWritten(30));

        // Model on the automatic screen leads back to the manual one, passes the electrode's
        // address as the "mac" extra, and finishes.
        tap(cal.findViewById(R.id.ib_model));
        next = shadowOf(cal).getNextStartedActivity();
        assertEquals(DeviceCalManualActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("mac"));
        assertTrue(cal.isFinishing());
    }
}
