/*
 * Sets app-wide startup state when the process starts: a default language value, crash reporting,
 * and the WCH USB-serial manager with one extra chip mapping. It then decodes a fixed four-byte
 * sample with IEEE754Utils and prints the result. UsbListener is a callback shape for integer
 * states, and the static field holds one such listener for the whole app.
 */
package com.ot;

import android.app.Application;

import cn.wch.uartlib.WCHUARTManager;
import cn.wch.uartlib.chip.type.ChipType2;

import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.tencent.bugly.crashreport.CrashReport;

import java.math.BigDecimal;

public class MainApplication extends Application {

    public static UsbListener usbListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // IndexActivity later replaces this with the stored preference, whose default there is 2.
        BaseUtils.language = 1;
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        WCHUARTManager.getInstance().init(this);
        WCHUARTManager.setDebug(true);
        WCHUARTManager.addNewHardwareAndChipType(6790, 21971, ChipType2.CHIP_CH343GP);

        byte[] temp = new byte[4];
        temp[0] = 0x3E;
        temp[1] = (byte) 0xCC;
        temp[2] = (byte) 0xCC;
        temp[3] = 0x00;
        BigDecimal val = IEEE754Utils.bytesToSingle(temp);
        System.out.println("int == " + val.doubleValue());

    }

    public interface UsbListener{
        public void listener(int state);
    }
}
