/*
 * Starts the DpmServiceApp service after boot completes. It does so only when at least one of two
 * vendor feature properties is nonzero and the device baseband is not in a disabled list. Every
 * other case is only logged.
 */
package com.cysara.dpmserviceapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class DpmServiceAppReceiver extends BroadcastReceiver {


    private static final String TAG = "DpmServiceAppReceiver";
    /**
     * A default of 0 means an unset property counts as off.
     */
    private static final int DPM_ENABLE_PROPERTY_MASK = 0;
    private static final int DPM_VENDOR_ENABLE_PROPERTY_MASK = 0;
    private static final String PROPERTY_DPM_FEATURE_KEY = "persist.vendor.dpm.feature";
    private static final String PROPERTY_DPM_VENDOR_FEATURE_KEY = "persist.vendor.dpm.vndr.feature";
    private static final String BASEBAND_PROPERTY = "ro.baseband";
    /**
     * Compared with equals against the ro.baseband value, so matching is exact and case-sensitive:
     * "apq" disables the service, "APQ" does not.
     */
    private static String[] dataServicesDisabledBands = new String[]{"apq","sda","qcs"};

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Log.d(TAG, "Received Intent " + intent.toString());
        boolean disableServices = false;
        String baseband = SystemProperties.get(BASEBAND_PROPERTY);
        for (String b: dataServicesDisabledBands) {
            if (b.equals(baseband)) {
                disableServices = true;
                break;
            }
        }
        // Either property alone is enough. For example, feature=0 and vndr.feature=1 still starts
        // the service on BOOT_COMPLETED with an unlisted baseband.
        if ( ( SystemProperties.getInt(PROPERTY_DPM_FEATURE_KEY, DPM_ENABLE_PROPERTY_MASK) != 0 ||
                SystemProperties.getInt(PROPERTY_DPM_VENDOR_FEATURE_KEY, DPM_VENDOR_ENABLE_PROPERTY_MASK) != 0 ) &&
                Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !disableServices) {
            ComponentName comp = new ComponentName(context.getPackageName(),
                    DpmServiceApp.class.getName());
            // startService returns null when the service cannot be found.
            ComponentName service = context.startService(
                    (new Intent()).setComponent(comp));
            if (service == null) {
                Log.e(TAG, "Could Not Start Service " + comp.toString());
            } else {
                Log.d(TAG, "DpmService Auto Boot Started Successfully");
            }
        } else {
            if (disableServices) {
                Log.d(TAG, "DpmService is disabled in for baseband type: " + baseband);
            } else {
                Log.d(TAG, "Received Unexpected Intent " + intent.toString());
            }
        }
    }
}
