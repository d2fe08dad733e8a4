package com.cysara.testing;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Test helper: Robolectric resets between tests only what a ShadowProvider resets, not the
 * resetters of shadows listed in robolectric.properties; this runs the helpers' resetters, so a
 * test sees none of an earlier test's services, regexs, callbacks or networks.
 */
public class HelperResetProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowKeepingServiceManager.reset();
        ShadowTetheringManager.reset();
        ShadowSoftApWifiManager.reset();
        ShadowRequestConnectivityManager.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
