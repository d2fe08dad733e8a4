/*
 * Checks DpmVndrService's IDpmServiceApi calls against persist.vendor.dpm.vndr.feature, read at
 * each call rather than only at boot. With 1, FD config reaches the HAL, as one call or per slot
 * with the default data slot; with 8, the TCM setting is stored and read back. Any other value
 * makes those calls return DPM_RET_FEATURE_UNSUPPORTED and send or store nothing. The preference
 * broadcast becomes sticky only once BROADCAST_STICKY is granted.
 */
package com.cysara.dpmservice;

import static com.cysara.testing.Device.app;
import static com.cysara.testing.Device.boot;
import static com.cysara.testing.Device.dpmservice;
import static com.cysara.testing.Device.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;

import com.cysara.dpm.IDpmServiceApi;
import com.cysara.testing.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import vendor.qti.hardware.HalStandIn;

@RunWith(RobolectricTestRunner.class)
public class DpmVndrServiceApiTest {
    /**
     * Clearing after boot leaves only what the API calls themselves send.
     */
    private static HalStandIn bootWith(HalStandIn hal, String feature) {
        props("persist.vendor.dpm.vndr.feature=" + feature);
        boot();
        hal.received.clear();
        return hal;
    }

    @Test
    public void fdConfigReachesTheHalOnlyWithTheFdBit() throws Exception {
        HalStandIn hal = bootWith(Device.aidlHal().hal, "1");
        IDpmServiceApi api = dpmservice();
        assertEquals(DpmVndrService.DPM_RET_SUCCESS, api.updateFdConfigParams(1, 2, 3, 4));
        assertEquals(List.of("sendFdConfigParamsInfo {delayTime=1, screenOnTime=2, "
                + "screenOffTime=3, tetheringTime=4}"), hal.received);

        // No reboot: changing the property alone turns the FD calls off.
        props("persist.vendor.dpm.vndr.feature=8");
        assertEquals(DpmVndrService.DPM_RET_FEATURE_UNSUPPORTED, api.updateFdConfigParams(1, 2, 3, 4));
        assertEquals(DpmVndrService.DPM_RET_FEATURE_UNSUPPORTED,
                api.updateFdConfigParamsXSlot(1, 1, 2, 3, 4));
        // Still only the first call; rejected calls sent nothing to the HAL.
        assertEquals(1, hal.received.size());
    }

    /**
     * Shared by the AIDL and HIDL tests so both transports must produce the same per-slot call.
     */
    private static void perSlotConfigGivesAskedAndDdsSlot(HalStandIn hal) throws Exception {
        bootWith(hal, "1");
        // Default data subscription 4 sits in slot 0, so curDdsSlotId is 0 while givenSlotId is
        // the asked slot 1.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(4);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(0).buildSubscriptionInfo());
        // Changing active subscriptions can itself push sendDdsChangeInfo, so it is cleared before
        // the call under check.
        hal.received.clear();
        assertEquals(DpmVndrService.DPM_RET_SUCCESS, dpmservice().updateFdConfigParamsXSlot(1, 5, 6, 7, 8));
        assertEquals(List.of("sendFdConfigParamsPerSub {givenSlotId=1, curDdsSlotId=0, "
                + "configInfo={delayTime=5, screenOnTime=6, screenOffTime=7, tetheringTime=8}}"),
                hal.received);
    }

    @Test
    public void fdConfigPerSlotOverAidl() throws Exception {
        perSlotConfigGivesAskedAndDdsSlot(Device.aidlHal().hal);
    }

    @Test
    public void fdConfigPerSlotOverHidl() throws Exception {
        perSlotConfigGivesAskedAndDdsSlot(Device.hidlHal());
    }

    @Test
    public void tcmIsSetAndReadOnlyWithTheTcmBit() throws Exception {
        bootWith(Device.aidlHal().hal, "8");
        IDpmServiceApi api = dpmservice();
        // Before any set the getter gives 2; after setTCMFeature(1) the value sits in
        // persist.vendor.dpm.vndr.tcm and the getter returns 1.
        assertEquals(2, api.getTCMFeatureEnabled());
        assertEquals(DpmVndrService.DPM_RET_SUCCESS, api.setTCMFeature(1));
        assertEquals("1", SystemProperties.get("persist.vendor.dpm.vndr.tcm"));
        assertEquals(1, api.getTCMFeatureEnabled());

        props("persist.vendor.dpm.vndr.feature=1");
        assertEquals(DpmVndrService.DPM_RET_FEATURE_UNSUPPORTED, api.setTCMFeature(0));
        assertEquals(DpmVndrService.DPM_RET_FEATURE_UNSUPPORTED, api.getTCMFeatureEnabled());
        // The rejected set left the stored value as it was.
        assertEquals("1", SystemProperties.get("persist.vendor.dpm.vndr.tcm"));
    }

    @Test
    public void preferenceBroadcastIsStickyOnlyWhenPermitted() {
        bootWith(Device.aidlHal().hal, "1");
        DpmVndrService dpm = (DpmVndrService) ServiceManager.getService("dpmservice");
        IntentFilter filter = new IntentFilter(DpmVndrService.DPM_PREFERENCE_CHANGED_ACTION);

        dpm.sendPrefChangedBroadcast(1, 2, 3);
        // A null receiver makes registerReceiver return the current sticky intent, so null means
        // none was left behind.
        assertNull(app().registerReceiver(null, filter));
        // The denial is logged rather than thrown to the caller.
        assertTrue(ShadowLog.getLogsForTag("DPM").stream()
                .anyMatch(l -> l.msg.contains("SecurityException")));

        shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_STICKY);
        dpm.sendPrefChangedBroadcast(1, 2, 3);
        Intent sticky = app().registerReceiver(null, filter);
        // The three arguments come back as the three extras, in order.
        assertEquals(1, sticky.getIntExtra(DpmVndrService.EXTRA_FEATURE_ID, 0));
        assertEquals(2, sticky.getIntExtra(DpmVndrService.EXTRA_FEATURE_PARAMETER, 0));
        assertEquals(3, sticky.getIntExtra(DpmVndrService.EXTRA_PARAMETER_VALUE, 0));
    }
}
