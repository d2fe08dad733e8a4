/*
 * Checks how DpmVndrService turns device events into HAL calls, which HalStandIn records as
 * "method {fields}" strings. After a boot with feature 1 the HAL gets the four FIRST_PUSH calls in
 * that order. The tests then drive screen and tether broadcasts, subscription changes, mobile
 * network callbacks and soft AP client reports, mostly comparing the last recorded call. Over AIDL
 * and over HIDL, a new HAL instance must get the full push again after the first one dies.
 */
package com.cysara.dpmservice;

import static com.cysara.testing.Device.app;
import static com.cysara.testing.Device.boot;
import static com.cysara.testing.Device.idle;
import static com.cysara.testing.Device.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiClient;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cysara.testing.Device;
import com.cysara.testing.ShadowSoftApWifiManager;
import com.cysara.testing.ShadowTetheringManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import vendor.qti.hardware.HalStandIn;

@RunWith(RobolectricTestRunner.class)
public class DpmVndrServiceTest {
    /**
     * Compared as an ordered list, so the order of the first push matters as well as its members.
     */
    private static final List<String> FIRST_PUSH = List.of("sendWwanInfo", "sendScreenStateInfo",
            "sendTetheringStateInfo", "sendDdsChangeInfo");

    private final ShadowConnectivityManager cm =
            shadowOf(app().getSystemService(ConnectivityManager.class));
    private final Network mobile = ShadowNetwork.newInstance(100);

    /**
     * Drops the boot push so each test sees only the calls its own events cause.
     */
    private static HalStandIn bootWithAidlHal() {
        HalStandIn hal = bootPushesState(() -> Device.aidlHal().hal);
        hal.received.clear();
        return hal;
    }

    private static List<String> methods(HalStandIn hal) {
        // Keeps the text before the first space, e.g. "sendWwanInfo {ratInfo=...}" becomes
        // "sendWwanInfo".
        return hal.received.stream().map(m -> m.split(" ")[0]).collect(Collectors.toList());
    }

    private static String last(HalStandIn hal) {
        // Throws when nothing was recorded, so a missing call fails the test there.
        return hal.received.get(hal.received.size() - 1);
    }

    /**
     * idle() follows each broadcast so receivers have run before the caller asserts.
     */
    private static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    private static LinkProperties link(String iface, String... addresses) {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        for (String a : addresses) {
            lp.addLinkAddress(new LinkAddress(a));
        }
        return lp;
    }

    /** The default network turns mobile, with the given link properties. */
    private ConnectivityManager.NetworkCallback mobileAvailable(LinkProperties lp) {
        // Connected mobile info, made the active network, with the given link properties and LTE
        // as data type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        cm.addNetwork(mobile, info);
        cm.setActiveNetworkInfo(info);
        cm.setLinkProperties(mobile, lp);
        shadowOf(app().getSystemService(TelephonyManager.class))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Takes the first registered callback, which here is the one DpmVndrService registered at
        // boot.
        ConnectivityManager.NetworkCallback cb = cm.getNetworkCallbacks().iterator().next();
        cb.onAvailable(mobile);
        return cb;
    }

    /**
     * The HAL is obtained before boot so it is there when the service connects.
     */
    private static HalStandIn bootPushesState(Supplier<HalStandIn> startHal) {
        HalStandIn hal = startHal.get();
        props("persist.vendor.dpm.vndr.feature=1");
        boot();
        assertEquals(FIRST_PUSH, methods(hal));
        return hal;
    }

    @Test
    public void screenBroadcastsGiveScreenState() {
        HalStandIn hal = bootWithAidlHal();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("sendScreenStateInfo {screenState=1}", last(hal));
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("sendScreenStateInfo {screenState=0}", last(hal));
    }

    @Test
    public void tetheringIsOnWhileAnActiveIfaceMatchesARegex() {
        HalStandIn hal = bootWithAidlHal();
        ShadowTetheringManager.setTetherableRegexs(new String[] {"wlan\\d"},
                new String[] {"rndis\\d"}, new String[] {"bt-pan"});
        // With the wifi, usb and bluetooth regexes above, "rndis0" matches and gives 1; an empty
        // active list gives 0; "eth7" is active but matches none, so 0 as well.
        broadcast(tetherState("rndis0"));
        assertEquals("sendTetheringStateInfo {tetheringState=1}", last(hal));
        broadcast(tetherState());
        assertEquals("sendTetheringStateInfo {tetheringState=0}", last(hal));
        broadcast(tetherState("eth7"));
        assertEquals("sendTetheringStateInfo {tetheringState=0}", last(hal));
    }

    private static Intent tetherState(String... active) {
        return new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)
                .putStringArrayListExtra(ConnectivityManager.EXTRA_AVAILABLE_TETHER, new ArrayList<>())
                .putStringArrayListExtra(ConnectivityManager.EXTRA_ACTIVE_TETHER,
                        new ArrayList<>(List.of(active)))
                .putStringArrayListExtra(ConnectivityManager.EXTRA_ERRORED_TETHER, new ArrayList<>());
    }

    @Test
    public void ddsChangeSendsTheDefaultDataSlot() {
        HalStandIn hal = bootWithAidlHal();
        // Subscription 2 is in slot 1, so the listener's call carries slotId=1.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo());
        // the subscriptions-changed listener: the default data subscription changed and is active
        assertEquals("[sendDdsChangeInfo {slotId=1}]", hal.received.toString());

        // Default moves to subscription 3 in slot 0, so the broadcast yields slotId=0.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3);
        broadcast(new Intent("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED"));
        assertEquals("sendDdsChangeInfo {slotId=0}", last(hal));
    }

    @Test
    public void mobileNetworkChangesGiveWwanInfo() {
        HalStandIn hal = bootWithAidlHal();
        ConnectivityManager.NetworkCallback cb =
                mobileAvailable(link("rmnet0", "10.20.0.2/24", "2001:db8:1:2:3:4:5:6/64"));
        // nwSubType 13 is NETWORK_TYPE_LTE; both interface names are rmnet0 because one link
        // carries both addresses.
        assertEquals("[sendWwanInfo {ratInfo={nwType=0, nwState=1, nwSubType=13, "
                + "ipAddrV4=10.20.0.2, ipAddrV6=2001:db8:1:2:3:4:5:6, ifNameV4=rmnet0, ifNameV6=rmnet0}, "
                + "roaming=0, mccMnc=, apnType=0}]", hal.received.toString());

        // Identical link properties send nothing: the count stays at 1.
        cb.onLinkPropertiesChanged(mobile, link("rmnet0", "10.20.0.2/24", "2001:db8:1:2:3:4:5:6/64"));
        assertEquals(1, hal.received.size());
        cb.onLinkPropertiesChanged(mobile, link("rmnet0", "10.20.0.3/24", "2001:db8:1:2:3:4:5:6/64"));
        assertTrue(last(hal).contains("ipAddrV4=10.20.0.3"));

        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        // Ties this TelephonyManager to the default data subscription so the NR type set next is
        // what is reported, giving nwSubType=20 (NETWORK_TYPE_NR).
        shadowOf(tm).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        cb.onCapabilitiesChanged(mobile, ShadowNetworkCapabilities.newInstance());
        assertTrue(last(hal).contains("nwSubType=20"));

        cm.setActiveNetworkInfo(null); // lost, and no default network replaces it
        cb.onLost(mobile);
        assertTrue(last(hal).contains("nwState=4"));
        // Four calls: available, the v4 change, the capabilities change and the loss.
        assertEquals(4, hal.received.size());
    }

    @Test
    public void softApClientsAndRemovedUpstreamAddressesReachTheHal() {
        HalStandIn hal = bootWithAidlHal();
        ConnectivityManager.NetworkCallback cb =
                mobileAvailable(link("rmnet0", "10.20.0.2/24", "2001:db8:1:2:3:4:5:6/64"));
        // One soft AP client on wlan0; the HAL gets the list of client MAC addresses.
        ShadowSoftApWifiManager.reportConnectedClients(
                List.of(new WifiClient(MacAddress.fromString("02:00:00:00:00:0a"), "wlan0")));
        idle();
        assertEquals("sendSapClientsInfo [02:00:00:00:00:0a]", last(hal));

        // The v4 address is gone from the new properties, so it is reported as removed.
        cb.onLinkPropertiesChanged(mobile, link("rmnet0", "2001:db8:1:2:3:4:5:6/64"));
        assertTrue(hal.received.contains("sendRemovedIpAddressesInfo [10.20.0.2]"));
    }

    /** Connect pushes the state to the HAL; when the HAL dies, the reconnect pushes it again. */
    private static void connectAndHalDeathPushState(Supplier<HalStandIn> startHal) {
        HalStandIn first = bootPushesState(startHal);
        // The second instance is there before the first dies, so the reconnect finds it and gets
        // the same four calls.
        HalStandIn restarted = startHal.get();
        first.die();
        idle();
        assertEquals(FIRST_PUSH, methods(restarted));
    }

    @Test
    public void aidlWhenDeclaredPushesStateOnConnectAndAfterHalDeath() {
        connectAndHalDeathPushState(() -> Device.aidlHal().hal);
    }

    @Test
    public void hidlWithoutAidlPushesStateOnConnectAndAfterHalDeath() {
        connectAndHalDeathPushState(Device::hidlHal);
    }
}
