package com.cysara.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.cysara.dpm.DpmMsg;

import java.util.function.BooleanSupplier;
import com.cysara.dpm.IDpmServiceApi;
import com.cysara.dpmserviceapp.DpmServiceApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import vendor.qti.hardware.dpmaidlservice.DpmAidlHalStandIn;
import vendor.qti.hardware.dpmaidlservice.IDpmService;
import vendor.qti.hardware.dpmservice.V1_1.DpmHidlHalStandIn;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemAdapterHidlStandIn;
import vendor.qti.hardware.mwqemadapteraidlservice.IMwqemAdapter;
import vendor.qti.hardware.mwqemadapteraidlservice.MwqemAdapterAidlStandIn;

/** Test helper: does the device's part around the app, as the host and its stand-ins allow. */
public final class Device {
    private Device() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets system properties from "key=value" pairs. */
    public static void props(String... keyValues) {
        for (String kv : keyValues) {
            String[] p = kv.split("=", 2);
            SystemProperties.set(p[0], p[1]);
        }
    }

    private static <T extends IInterface, S extends T> S declared(String name, Class<T> type, S service) {
        ShadowServiceManager.addBinderService(name, type, service);
        ShadowServiceManager.setServiceDeclaredOrNot(name, true);
        return service;
    }

    /** The vendor DPM HAL started over AIDL, declared and served as IDpmService/default. */
    public static DpmAidlHalStandIn aidlHal() {
        return declared(IDpmService.DESCRIPTOR + "/default", IDpmService.class, new DpmAidlHalStandIn());
    }

    /** The MWQEM adapter started over AIDL, declared and served as IMwqemAdapter/MwqemAdapter. */
    public static MwqemAdapterAidlStandIn aidlAdapter() {
        return declared(IMwqemAdapter.DESCRIPTOR + "/MwqemAdapter", IMwqemAdapter.class,
                new MwqemAdapterAidlStandIn());
    }

    /** The vendor DPM HAL started over HIDL, registered as "DpmService". */
    public static DpmHidlHalStandIn hidlHal() {
        DpmHidlHalStandIn hal = new DpmHidlHalStandIn();
        hal.registerAsService("DpmService");
        return hal;
    }

    /** The MWQEM adapter started over HIDL, registered as "MwqemAdapter". */
    public static MwqemAdapterHidlStandIn hidlAdapter() {
        MwqemAdapterHidlStandIn adapter = new MwqemAdapterHidlStandIn();
        adapter.registerAsService("MwqemAdapter");
        return adapter;
    }

    /** Boot completes: the receiver starts DpmServiceApp, which is created; null if not started. */
    public static DpmServiceApp boot() {
        DpmMsg.ADDTL_MSG = false; // a new process: the log level of an earlier boot is gone
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) {
            return null;
        }
        DpmServiceApp service = Robolectric.buildService(DpmServiceApp.class, started).create().get();
        idle();
        return service;
    }

    /** Runs every looper, the main one and the service threads', until each is idle. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Waits up to five seconds for what another thread does. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** "dpmservice" as a client looks it up. */
    public static IDpmServiceApi dpmservice() {
        IBinder binder = ServiceManager.getService("dpmservice");
        assertNotNull("dpmservice is registered", binder);
        return IDpmServiceApi.Stub.asInterface(binder);
    }
}
