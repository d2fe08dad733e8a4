package com.cysara.testing;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Test helper: the host's requestNetwork, doing two things of the platform's that it lacks: it
 * refuses a callback that is already registered, and a network that is already up reaches the new
 * callback's onAvailable (here before requestNetwork returns).
 */
@Implements(ConnectivityManager.class)
public class ShadowRequestConnectivityManager extends ShadowConnectivityManager {
    private static Network sUp;

    /** A network that satisfies the requests made from now on. */
    public static void setNetworkUp(Network network) {
        sUp = network;
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback cb) {
        if (getNetworkCallbacks().contains(cb)) {
            throw new IllegalArgumentException("NetworkCallback was already registered");
        }
        super.requestNetwork(request, cb);
        if (sUp != null) {
            cb.onAvailable(sUp);
        }
    }

    @Resetter
    public static void reset() {
        sUp = null;
    }
}
