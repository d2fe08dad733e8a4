/*
 * Checks what DpmServiceApp brings up from system properties. BOOT_COMPLETED starts it only with a
 * DPM feature flag on and a baseband other than apq. The vendor flag wins over the system flag and
 * gives a DpmVndrService; the system flag alone gives DpmService. persist.vendor.mwqem.enable adds
 * the MWQEM client of that backend, and with no flag nothing is registered.
 */
package com.cysara.dpmserviceapp;

import static com.cysara.testing.Device.app;
import static com.cysara.testing.Device.boot;
import static com.cysara.testing.Device.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.ServiceManager;

import com.cysara.dpm.DpmService;
import com.cysara.dpmservice.DpmVndrService;
import com.cysara.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendor.qti.hardware.mwqemadapter.V1_0.MwqemAdapterHidlStandIn;

@RunWith(RobolectricTestRunner.class)
public class DpmServiceAppTest {
    /**
     * getNextStartedService takes the recorded start off the queue, so each call sees only its own
     * broadcast.
     */
    private static boolean startedOnBoot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        return shadowOf(app()).getNextStartedService() != null;
    }

    @Test
    public void bootStartsServiceOnlyWithAFeatureOnAndDataServices() {
        props("persist.vendor.dpm.vndr.feature=1");
        assertTrue(startedOnBoot());
        // The vendor flag is still 1 here; the apq baseband alone blocks the start.
        props("ro.baseband=apq");
        assertFalse(startedOnBoot());
        props("ro.baseband=msm", "persist.vendor.dpm.vndr.feature=0");
        assertFalse(startedOnBoot());
        // Vendor flag off but system flag on: either flag suffices to start.
        props("persist.vendor.dpm.feature=1");
        assertTrue(startedOnBoot());

        // Actions other than BOOT_COMPLETED start nothing.
        new DpmServiceAppReceiver().onReceive(app(), new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void vendorFlagWinsAndStartsMwqemVndrApp() {
        Device.aidlHal();
        props("persist.vendor.dpm.vndr.feature=1", "persist.vendor.dpm.feature=1");
        assertNotNull(boot());
        assertTrue(ServiceManager.getService("dpmservice") instanceof DpmVndrService);
        // Counted before MWQEM is enabled, so the next check sees only what the reboot adds.
        int callbacks = networkCallbacks();

        props("persist.vendor.mwqem.enable=1");
        boot();
        // MwqemVndrApp requests the OEM_PAID Wi-Fi network beside the new default callback
        assertEquals(callbacks + 2, networkCallbacks());
    }

    @Test
    public void systemFlagRegistersDpmServiceAndMwqemAppConnects() {
        MwqemAdapterHidlStandIn adapter = Device.hidlAdapter();
        props("persist.vendor.dpm.feature=1", "persist.vendor.mwqem.enable=1");
        assertNotNull(boot());
        assertTrue(ServiceManager.getService("dpmservice") instanceof DpmService);
        assertEquals("[registerMwqemEventCb]", adapter.received.toString());
    }

    @Test
    public void neitherFlagCreatesNothing() {
        // Created directly, with neither feature property set.
        Robolectric.buildService(DpmServiceApp.class).create();
        assertNull(ServiceManager.getService("dpmservice"));
        assertEquals(0, networkCallbacks());
    }

    private static int networkCallbacks() {
        return shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }
}
