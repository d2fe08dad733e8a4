package com.cysara.dpmserviceapp;

import android.os.SystemProperties;

import com.cysara.testing.Device;
import com.cysara.testing.ShadowLocalSocket;

import dpmd.DpmdStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import vendor.qti.hardware.dpmaidlservice.DpmAidlHalStandIn;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemAdapterHidlStandIn;

/**
 * The start (README): boots the app under Robolectric with the stand-ins of stubs/, as a device
 * would, and prints the log and what each stand-in received. Not a test: it asserts nothing.
 * Run: mvn -B -q test -Dtest=DpmServiceAppExample -Dpersist.vendor.dpm.vndr.feature=1 ...
 */
@RunWith(RobolectricTestRunner.class)
public class DpmServiceAppExample {
    @Test
    public void boot() throws Exception {
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("persist.") || key.startsWith("ro.")) {
                SystemProperties.set(key, System.getProperty(key));
            }
        }
        DpmAidlHalStandIn hal = Device.aidlHal();
        MwqemAdapterHidlStandIn adapter = Device.hidlAdapter();
        try (DpmdStandIn dpmd = new DpmdStandIn(ShadowLocalSocket.reservedSocket("dpmd"))) {
            System.out.println("DpmServiceApp started: " + (Device.boot() != null));
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println("log " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
            }
            hal.hal.received.forEach(m -> System.out.println("DPM HAL received: " + m));
            adapter.received.forEach(m -> System.out.println("MWQEM adapter received: " + m));
            dpmd.received.forEach(r -> System.out.println("dpmd received: request " + r.code
                    + " serial " + r.serial));
        }
    }
}
