/*
 * Checks DpmService against a DpmdStandIn bound to the reserved "dpmd" socket, and checks DpmMsg's
 * debug gating through the vendor log level. A send with nothing listening fails and is logged at
 * error level. Later sends connect again and arrive framed, whole and in order.
 */
package com.cysara.dpm;

import static com.cysara.testing.Device.await;
import static com.cysara.testing.Device.boot;
import static com.cysara.testing.Device.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

import com.cysara.testing.Device;
import com.cysara.testing.ShadowLocalSocket;

import dpmd.DpmdStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DpmServiceTest {
    private static boolean logged(int level, String part) {
        return ShadowLog.getLogsForTag("DPM").stream()
                .anyMatch(l -> l.type == level && l.msg.contains(part));
    }

    @Test
    public void sendReachesDpmdWholeAndInOrderOnceItIsUp() throws Exception {
        props("persist.vendor.dpm.feature=1");
        boot();
        DpmService dpm = (DpmService) ServiceManager.getService("dpmservice");

        // The connect throws here, so DpmService logs the error and closes, leaving mSocket null
        // so the next send connects again.
        dpm.send(DpmRequest.obtain(101));
        assertTrue(logged(Log.ERROR, "send to dpmd failed"));

        try (DpmdStandIn dpmd = new DpmdStandIn(ShadowLocalSocket.reservedSocket("dpmd"))) {
            // Parcel ints become 105, serial, 2, 1000, 1001; the count of uids precedes the uids.
            DpmRequest uids = DpmRequest.obtain(105);
            uids.mp.writeInt(2);
            uids.mp.writeInt(1000);
            uids.mp.writeInt(1001);
            dpm.send(uids);
            DpmRequest rule = DpmRequest.obtain(112);
            rule.mp.writeString("wlan1");
            rule.mp.writeFloat(0.5f);
            dpm.send(rule);
            // Arrival at dpmd is waited for rather than checked once, since send returning does
            // not mean dpmd has read the frame.
            await("both requests arrive", () -> dpmd.received.size() == 2);

            DpmdStandIn.Request first = dpmd.received.get(0);
            DpmdStandIn.Request second = dpmd.received.get(1);
            assertEquals(105, first.code);
            assertEquals(112, second.code);
            // Serials come from one static counter, so two obtain calls back to back differ by
            // exactly one.
            assertEquals(first.serial + 1, second.serial);
            // Reads start after the code and serial, which are already split out as first.code and
            // first.serial.
            Parcel p = first.payload();
            assertEquals(2, p.readInt());
            assertEquals(1000, p.readInt());
            assertEquals(1001, p.readInt());
            p = second.payload();
            assertEquals("wlan1", p.readString());
            assertEquals(0.5f, p.readFloat(), 0f);
        }
    }

    @Test
    public void debugLinesOnlyAtTheDebugLogLevel() {
        Device.aidlHal();
        props("persist.vendor.dpm.vndr.feature=1", "persist.vendor.dpm.vndr.loglevel=3974");
        boot();
        assertTrue(logged(Log.DEBUG, "starting initialization"));

        // Clearing makes the second boot's lines the only ones checked.
        ShadowLog.clear();
        props("persist.vendor.dpm.vndr.loglevel=0");
        boot();
        assertTrue(logged(Log.INFO, "handling DPM_SERVICE HAL CONNECT"));
        // No debug line at all at level 0, while info lines still appear.
        assertFalse(logged(Log.DEBUG, ""));
    }
}
