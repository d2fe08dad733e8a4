package com.cysara.dpm;

import android.util.Log;

/**
 * DPM's log lines, tagged with the caller's sub type. Debug and verbose lines are written only
 * while ADDTL_MSG is set (DpmVndrService sets it for the debug and verbose log levels); the others
 * always are.
 */
public final class DpmMsg {
    private static final String TAG = "DPM";

    public static boolean ADDTL_MSG = false;

    private DpmMsg() {}

    private static String line(String subType, String message) {
        return "[" + subType + "] " + message;
    }

    public static void logd(String subType, String message) {
        if (ADDTL_MSG) {
            Log.d(TAG, line(subType, message));
        }
    }

    public static void logv(String subType, String message) {
        if (ADDTL_MSG) {
            Log.v(TAG, line(subType, message));
        }
    }

    public static void logi(String subType, String message) {
        Log.i(TAG, line(subType, message));
    }

    public static void logw(String subType, String message) {
        Log.w(TAG, line(subType, message));
    }

    public static void loge(String subType, String message) {
        Log.e(TAG, line(subType, message));
    }

    /** A line kept in release builds too. */
    public static void rlog(String subType, String message) {
        Log.i(TAG, line(subType, message));
    }
}
