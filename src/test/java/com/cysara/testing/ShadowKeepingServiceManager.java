/*
 * Shadows ServiceManager so that a binder passed to addService is kept in a static map, and
 * getService returns it ahead of the base shadow's lookup. HelperResetProvider empties the map
 * between tests.
 */
package com.cysara.testing;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/** Test helper: the host's service manager, keeping what addService adds so clients find it. */
@Implements(ServiceManager.class)
public class ShadowKeepingServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sAdded.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder added = sAdded.get(name);
        // A name added here shadows a service of the same name from ShadowServiceManager, such as
        // one that Device.declared added.
        return added != null ? added : ShadowServiceManager.getService(name);
    }

    @Resetter
    public static void reset() {
        sAdded.clear();
    }
}
