/*
 * Checks the two MWQEM clients. MwqemVndrApp, under the vendor backend, reports the OEM Wi-Fi
 * network to the adapter over AIDL or HIDL as sendMwqemNwInfo and reconnects after the adapter
 * dies. MwqemApp, under the system backend, registers a callback with the HIDL adapter. It answers
 * the adapter's calls with a network request and with dpmd requests sent through the reserved
 * socket. Invalid calls send no dpmd request.
 */
package com.cysara.mwqemservice;

import static com.cysara.testing.Device.app;
import static com.cysara.testing.Device.await;
import static com.cysara.testing.Device.boot;
import static com.cysara.testing.Device.idle;
import static com.cysara.testing.Device.props;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Parcel;

import com.cysara.testing.Device;
import com.cysara.testing.ShadowLocalSocket;
import com.cysara.testing.ShadowRequestConnectivityManager;

import dpmd.DpmdStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import vendor.qti.hardware.mwqemadapter.V1_0.IMwqemAdapterCallback;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemAdapterHidlStandIn;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemIpTableInfo;
import vendor.qti.hardware.mwqemadapteraidlservice.MwqemAdapterAidlStandIn;

@RunWith(RobolectricTestRunner.class)
public class MwqemTest {
    private final ShadowConnectivityManager cm =
            shadowOf(app().getSystemService(ConnectivityManager.class));
    private final Network wifi = ShadowNetwork.newInstance(200);

    /**
     * Finds the callback whose class is nested in client, its name starting with the client's name
     * plus "$"; get() throws if there is none.
     */
    private ConnectivityManager.NetworkCallback oemWifiCallback(Class<?> client) {
        return cm.getNetworkCallbacks().stream()
                .filter(cb -> cb.getClass().getName().startsWith(client.getName() + "$"))
                .findFirst().get();
    }

    /**
     * Sets wlan1 properties on the wifi network: the given IPv4 address with /24 plus a fixed IPv6
     * address.
     */
    private LinkProperties wifiLink(String v4) {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan1");
        lp.addLinkAddress(new LinkAddress(v4 + "/24"));
        lp.addLinkAddress(new LinkAddress("2001:db8:1:2:3:4:5:7/64"));
        cm.setLinkProperties(wifi, lp);
        return lp;
    }

    /**
     * The expected adapter call; netHdl is the wifi network's handle.
     */
    private String ratInfo(int state, String v4) {
        return "sendMwqemNwInfo {netType=1, networkState=" + state + ", ipAddr=" + v4
                + ", ipAddrV6=2001:db8:1:2:3:4:5:7, iface=wlan1, ifaceV6=wlan1, netHdl="
                + wifi.getNetworkHandle() + "}";
    }

    @Test
    public void mwqemVndrAppReportsOemWifiOverAidlAndReconnectsAfterDeath() {
        Device.aidlHal();
        MwqemAdapterAidlStandIn adapter = Device.aidlAdapter();
        props("persist.vendor.dpm.vndr.feature=1", "persist.vendor.mwqem.enable=1");
        boot();
        ConnectivityManager.NetworkCallback cb = oemWifiCallback(MwqemVndrApp.class);

        wifiLink("10.30.0.2");
        cb.onAvailable(wifi);
        cb.onLinkPropertiesChanged(wifi, wifiLink("10.30.0.3"));
        assertEquals(List.of(ratInfo(1, "10.30.0.2"), ratInfo(1, "10.30.0.3")), adapter.hal.received);

        // The new adapter is there before the old one dies; after the reconnect only the loss
        // reaches it, as state 4 with address 10.30.0.3.
        MwqemAdapterAidlStandIn restarted = Device.aidlAdapter();
        adapter.hal.die();
        idle();
        cb.onLost(wifi);
        assertEquals(List.of(ratInfo(4, "10.30.0.3")), restarted.hal.received);
    }

    /** The vendor backend boots with MWQEM; the adapter is there over HIDL only. */
    private static MwqemAdapterHidlStandIn bootVendorWithHidlAdapter() {
        Device.aidlHal();
        MwqemAdapterHidlStandIn adapter = Device.hidlAdapter();
        props("persist.vendor.dpm.vndr.feature=1", "persist.vendor.mwqem.enable=1");
        boot();
        return adapter;
    }

    @Test
    public void mwqemVndrAppReportsOverHidlWithoutAidl() {
        MwqemAdapterHidlStandIn adapter = bootVendorWithHidlAdapter();
        oemWifiCallback(MwqemVndrApp.class).onAvailable(wifi);
        // Without link properties the network is not reported; once they are set, the same
        // onAvailable sends a report.
        assertEquals(List.of(), adapter.received);
        wifiLink("10.30.0.2");
        oemWifiCallback(MwqemVndrApp.class).onAvailable(wifi);
        assertEquals(List.of(ratInfo(1, "10.30.0.2")), adapter.received);
    }

    @Test
    public void mwqemVndrAppReportsOemWifiThatIsUpBeforeTheAdapterConnects() {
        // Wi-Fi is up before boot, so the report comes at connect time without any callback.
        wifiLink("10.30.0.2");
        ShadowRequestConnectivityManager.setNetworkUp(wifi);
        MwqemAdapterHidlStandIn adapter = bootVendorWithHidlAdapter();
        assertEquals(List.of(ratInfo(1, "10.30.0.2")), adapter.received);
    }

    /**
     * received is never cleared, so expected is the running total over every install call on the
     * same dpmd.
     */
    private static void install(DpmdStandIn dpmd, int expected,
            Runnable... calls) throws InterruptedException {
        for (Runnable call : calls) {
            call.run();
        }
        await(expected + " requests reach dpmd", () -> dpmd.received.size() == expected);
    }

    /**
     * Renders the code, then the given number of ints from the payload.
     */
    private static String payload(DpmdStandIn.Request r, int ints) {
        Parcel p = r.payload();
        StringBuilder sb = new StringBuilder().append(r.code);
        for (int i = 0; i < ints; i++) {
            sb.append(' ').append(p.readInt());
        }
        return sb.toString();
    }

    @Test
    public void mwqemAppTurnsAdapterCallsIntoNetworkRequestsAndDpmdCommands() throws Exception {
        MwqemAdapterHidlStandIn adapter = Device.hidlAdapter();
        props("persist.vendor.dpm.feature=1", "persist.vendor.mwqem.enable=1");
        boot();
        IMwqemAdapterCallback cb = adapter.callback();

        cb.registerForNetwork();
        wifiLink("10.30.0.2");
        oemWifiCallback(MwqemApp.class).onAvailable(wifi);
        assertEquals(List.of("registerMwqemEventCb", ratInfo(1, "10.30.0.2")), adapter.received);

        MwqemIpTableInfo rule = new MwqemIpTableInfo();
        rule.ifName = "wlan1";
        rule.fwmark = "0x10";
        rule.routeTable = "1001";
        rule.ifaceRatio = 0.25f;
        try (DpmdStandIn dpmd = new DpmdStandIn(ShadowLocalSocket.reservedSocket("dpmd"))) {
            install(dpmd, 3,
                    () -> cb.installMwqemIpTableRulesWCmd(1),
                    () -> cb.installMwqemIpTableRulesWUidList(5, new ArrayList<>(List.of(1000, 1001))),
                    () -> cb.installMwqemIpTableRulesWRuleInfo(12, rule));
            // Command 1 gives code 101 with ints 1 and 101; the uid list gives code 105 with count
            // 2 and the two uids.
            assertEquals("101 1 101", payload(dpmd.received.get(0), 2));
            assertEquals("105 2 1000 1001", payload(dpmd.received.get(1), 3));
            Parcel p = dpmd.received.get(2).payload();
            assertEquals(112, dpmd.received.get(2).code);
            assertEquals(List.of("wlan1", "0x10", "1001"),
                    List.of(p.readString(), p.readString(), p.readString()));
            assertEquals(0.25f, p.readFloat(), 0f);

            // error paths send nothing: the next request dpmd gets is the one sent after them
            install(dpmd, 4,
                    () -> cb.installMwqemIpTableRulesWCmd(3),
                    () -> cb.installMwqemIpTableRulesWUidList(5, new ArrayList<>()),
                    () -> cb.installMwqemIpTableRulesWRuleInfo(3, null),
                    () -> cb.installMwqemIpTableRulesWCmd(2));
            assertEquals("102 1 102", payload(dpmd.received.get(3), 2));
        }

        // Created before the death so the reconnect registers the callback with this instance.
        MwqemAdapterHidlStandIn restarted = Device.hidlAdapter();
        adapter.die();
        idle();
        assertEquals(List.of("registerMwqemEventCb"), restarted.received);
        // the restarted adapter asks again while the earlier request is still registered
        restarted.callback().registerForNetwork();
        // Reports the network to the new adapter after its own request.
        oemWifiCallback(MwqemApp.class).onAvailable(wifi);
        assertEquals(List.of("registerMwqemEventCb", ratInfo(1, "10.30.0.2")), restarted.received);
    }
}
