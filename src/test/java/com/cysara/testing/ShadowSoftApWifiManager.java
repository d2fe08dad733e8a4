package com.cysara.testing;

import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

/** Test helper: the host's WifiManager, with the soft AP reporting its connected clients. */
@Implements(WifiManager.class)
public class ShadowSoftApWifiManager extends ShadowWifiManager {
    private static final Map<WifiManager.SoftApCallback, Executor> sCallbacks =
            new ConcurrentHashMap<>();

    @Implementation
    protected void registerSoftApCallback(Executor executor, WifiManager.SoftApCallback callback) {
        sCallbacks.put(callback, executor);
    }

    /** The soft AP's clients changed: each registered callback hears of it on its executor. */
    public static void reportConnectedClients(List<WifiClient> clients) {
        sCallbacks.forEach((cb, executor) -> executor.execute(() -> cb.onConnectedClientsChanged(clients)));
    }

    @Resetter
    public static void reset() {
        sCallbacks.clear();
    }
}
