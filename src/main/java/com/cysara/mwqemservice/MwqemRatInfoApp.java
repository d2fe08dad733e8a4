/*
 * Holds one network snapshot: IPv4 and IPv6 addresses and interface names, transport type,
 * connection state and network handle.
 */
package com.cysara.mwqemservice;

import android.net.NetworkCapabilities;

public class MwqemRatInfoApp {
    String ipAddrV4 = "";
    String ipAddrV6 = "";
    String ifNameV4 = "";
    String ifNameV6 = "";
    int networkType = NetworkCapabilities.TRANSPORT_WIFI;
    int networkState = MwqemVndrApp.MWQEM_NW_STATE_UNKNOWN;
    long netHandle = -1;
}
