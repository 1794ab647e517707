/*
 * Robolectric tests of the wired home's command handling. A request Intent carrying a "command"
 * extra is posted on the EventBus as a CommonMessageEvent. The home then exchanges frames with the
 * simulated electrode and answers with WiredCommonMessageEvents, which this test collects by
 * subscribing itself. ask() clears the collected replies, posts a request and waits for the reply
 * with the expected command number; the test then checks the reply extras and the electrode's
 * registers.
 */
package com.ot.wired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.ot.AppTestBase;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.oem.iletx.R;
import com.ot.wired.activity.DeviceInfoActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;

/** The wired home answers the device screens' commands from the instrument's replies. */
public class CommandTest extends AppTestBase {
    /**
     * The same action string goes on both the request Intent and the posted event.
     */
    private static final String ACTION = "android.intent.action.main.BaseReceiver";
    /**
     * Copy-on-write, so the list can be read during a wait while the subscriber adds to it.
     */
    private final List<Intent> replies = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onReply(WiredCommonMessageEvent event) {
        replies.add(event.getIntent());
    }

    /**
     * The test object registers with the process-wide default bus during a test, so it is
     * unregistered after each one.
     */
    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** Commands come from the device screens, which pause the home's poll; it shows the reading cached when it opened. */
    private void homeWithDeviceScreen(int type) {
        DeviceInfoActivity info = openDeviceScreenAfterReading(type);
        assertEquals("7.05", ((TextView) info.findViewById(R.id.tv_main_data)).getText().toString());
        // Registering only once the screen is up keeps replies to the screen's own opening
        // requests out of the list.
        EventBus.getDefault().register(this);
    }

    /**
     * Returns the first collected reply with the given command number, or null; one request can
     * produce several replies.
     */
    private Intent reply(int command) {
        for (Intent intent : replies) {
            if (intent.getIntExtra("command", 0) == command) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Clearing first stops a reply to an earlier request from satisfying the wait.
     */
    private Intent ask(Intent request, int answer) {
        replies.clear();
        request.setAction(ACTION);
        EventBus.getDefault().post(new CommonMessageEvent(ACTION, request));
        waitUntil(() -> reply(answer) != null);
        return reply(answer);
    }

    private static Intent cmd(int command) {
        return new Intent().putExtra("command", command);
    }

    @Test
    public void readCommandsAnswered() {
        homeWithDeviceScreen(6);
        fillSettings();
        // Read back by the index 2 request at the end, rounded to two decimals, so 4.006 comes
        // back as 4.01.
        electrode.setFloat(32, 4.006f);

        // A single 1010 request returns the data, temp, vo and k extras in one 1011 reply.
        Intent base = ask(cmd(1010), 1011);
        assertEquals(7.05f, base.getFloatExtra("data", 0), 0);
        assertEquals(25.0f, base.getFloatExtra("temp", 0), 0);
        assertEquals(12.5f, base.getFloatExtra("vo", 0), 0);
        assertEquals(7, base.getIntExtra("k", 0));

        // One 1000 request produces one reply per setting; the test waits only for 10076 and then
        // reads the others from the same list.
        ask(cmd(1000), 10076);
        assertEquals(300, reply(10020).getIntExtra("data", 0));
        assertEquals(5, reply(10022).getIntExtra("data", 0));
        assertEquals(98.53f, reply(1050).getFloatExtra("data", 0), 1e-4);
        assertEquals(0, reply(10023).getIntExtra("data", 0));
        assertEquals(23.5f, reply(10024).getFloatExtra("data", 0), 0);
        assertEquals(60, reply(10076).getIntExtra("data", 0));

        assertEquals(4.01f, ask(cmd(30005).putExtra("index", 2), 30006).getFloatExtra("data", 0), 0);
    }

    @Test
    public void writeCommandsAnswered() {
        homeWithDeviceScreen(1);
        // The 0.5 stored here comes back as 50 in the reply to the index 3 save below.
        electrode.setFloat(0x32, 0.5f);

        ask(cmd(2000).putExtra("tempMode", 1).putExtra("shutdownTime", 120)
                .putExtra("manualTemp", 31.5f), 2001);
        assertEquals(120, electrode.getRegister(0x4C));
        assertNull(electrode.getLastWritten(0x18)); // automatic mode: no manual temperature written
        assertEquals(0x37, electrode.getRegister(0x4E));

        ask(cmd(1002), 1003);
        assertEquals(0x37, electrode.getRegister(0x4F));

        // Only the second value of each array is checked, at registers 33 and 43.
        Intent calibrate = cmd(30001).putExtra("operate", 1).putExtra("index", 2).putExtra("type", 1)
                .putExtra("phDatas", new int[]{0x1111, 0x2222}).putExtra("voDatas", new int[]{0x3333, 0x4444});
        ask(calibrate, 30000);
        assertEquals(0x2222, electrode.getRegister(33));
        assertEquals(0x4444, electrode.getRegister(43));

        // Cleared first, so the value found afterwards can only have come from this command.
        electrode.setRegister(0x4E, 0);
        Intent save = ask(cmd(30001).putExtra("operate", 2).putExtra("index", 3).putExtra("type", 1), 30000);
        assertEquals(3, electrode.getRegister(0x1C));
        assertEquals(0x37, electrode.getRegister(0x4E));
        assertEquals(50f, save.getFloatExtra("data", 0), 0);

        // Only the second value is checked, at register 0x3B.
        ask(cmd(30007).putExtra("voDatas", new int[]{5, 6}), 30000);
        assertEquals(6, electrode.getRegister(0x3B));

        ask(cmd(30010), 30011);
        assertEquals(0x37, electrode.getRegister(0x4D));

        // Cleared again so this command must write it afresh.
        electrode.setRegister(0x4E, 0);
        ask(cmd(30012), 30013);
        assertEquals(0x37, electrode.getRegister(0x4E));
    }
}
