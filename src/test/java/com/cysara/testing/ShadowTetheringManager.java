/*
 * Shadows TetheringManager with three static regex arrays, which setTetherableRegexs sets together
 * and the three getters return, so every TetheringManager instance sees the same values.
 */
package com.cysara.testing;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Test helper: the host has no tethering service; this answers its tetherable interface regexs. */
@Implements(TetheringManager.class)
public class ShadowTetheringManager {
    private static String[] sWifi = {};
    private static String[] sUsb = {};
    private static String[] sBluetooth = {};

    /**
     * The arrays are stored as passed, not copied, so the getters return the caller's own arrays.
     */
    public static void setTetherableRegexs(String[] wifi, String[] usb, String[] bluetooth) {
        sWifi = wifi;
        sUsb = usb;
        sBluetooth = bluetooth;
    }

    @Implementation
    protected String[] getTetherableWifiRegexs() {
        return sWifi;
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return sUsb;
    }

    @Implementation
    protected String[] getTetherableBluetoothRegexs() {
        return sBluetooth;
    }

    @Resetter
    public static void reset() {
        // Empty arrays, as at class load, so a test that sets nothing sees no tetherable
        // interfaces.
        setTetherableRegexs(new String[0], new String[0], new String[0]);
    }
}
