/*
 * Starts at most one DPM service when the service is created, choosing it from system properties,
 * and registers it with the system service manager under the name "dpmservice". The vendor variant
 * wins whenever its property is nonzero, and the system variant is used only otherwise. When the
 * MWQEM property equals 1, a matching MWQEM app is built around the registered service and
 * pre-initialized.
 */
package com.cysara.dpmserviceapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import com.cysara.dpm.DpmService;
import com.cysara.dpmservice.DpmVndrService;
import com.cysara.mwqemservice.MwqemApp;
import com.cysara.mwqemservice.MwqemVndrApp;

public class DpmServiceApp extends Service {
    static final String TAG = "DpmServiceApp";
    static final boolean DEBUG = false;

    private boolean mwqemFeature = false;

    /**
     * Defaults passed to SystemProperties.getInt, so an unset property reads as 0 and leaves the
     * feature off.
     */
    private static final int MWQEM_ENABLE_PROPERTY_MASK = 0;
    private static final int MWQEM_FEATURE_ENABLE_MASK = 1;

    private static final int DPM_ENABLE_PROPERTY_MASK = 0;
    private static final int DPM_VENDOR_ENABLE_PROPERTY_MASK = 0;

    private DpmService mDpm = null;
    private MwqemApp mMwqemApp = null;
    private DpmVndrService mDpmVndr = null;
    private MwqemVndrApp mMwqemVndrApp = null;

    /**
     * Returns null so clients cannot bind through an Intent; they reach the DPM binder through the
     * service manager registration made in onCreate.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        int mwqemEnable = SystemProperties.getInt("persist.vendor.mwqem.enable",
                MWQEM_ENABLE_PROPERTY_MASK);

        // Exact match only: a property value of 2 or -1 leaves the feature disabled, unlike the
        // DPM properties below, where any nonzero value enables.
        if (mwqemEnable == MWQEM_FEATURE_ENABLE_MASK) {
            Log.d(TAG, "Mwqem feature is enabled");
            mwqemFeature = true;
        } else {
            Log.d(TAG, "Mwqem feature is disabled");
        }

        int dpmEnable = SystemProperties.getInt("persist.vendor.dpm.feature",
                DPM_ENABLE_PROPERTY_MASK);
        int dpmvndrEnable = SystemProperties.getInt("persist.vendor.dpm.vndr.feature",
                DPM_VENDOR_ENABLE_PROPERTY_MASK);

        // Checked before the system flag, so with both properties set to 1 only the vendor service
        // is registered.
        if (dpmvndrEnable != 0) {
            Log.d(TAG, "dpmd vendor daemon is enabled");
            mDpmVndr = new DpmVndrService(this);

            try {
                ServiceManager.addService("dpmservice", mDpmVndr);
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here skips MWQEM setup even when the feature flag is on.
                return;
            }

            if (this.mwqemFeature) {
                mMwqemVndrApp = new MwqemVndrApp(this, mDpmVndr);
                /* Add and start Mwqem Service */
                if (mMwqemVndrApp != null) {
                    Log.d(TAG, "mwqem: Initialize MwqemVndrService");
                    mMwqemVndrApp.mwqemPreInit();
                }
            }
        } else if (dpmEnable != 0) {
            Log.d(TAG, "dpmd system daemon is enabled");
            Log.d(TAG, "start dpm system service");
            mDpm = new DpmService(this);

            try {
                ServiceManager.addService("dpmservice", mDpm);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (this.mwqemFeature) {
                mMwqemApp = new MwqemApp(this, mDpm);
                /* Add and start Mwqem Service */
                if (mMwqemApp != null) {
                    Log.d(TAG, "mwqem: Initialize MwqemService");
                    mMwqemApp.mwqemPreInit();
                }
            }
        } else {
            Log.d(TAG, "dpmd is disabled ,check dpm persist properties");
        }
    }
}
