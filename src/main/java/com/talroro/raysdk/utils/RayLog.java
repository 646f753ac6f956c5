/*
 * Routes messages to android.util.Log at verbose, info or error level. httpI writes at info level
 * exactly as i does, so HTTP lines differ from other info lines only in their text.
 */
package com.talroro.raysdk.utils;

import android.util.Log;

/**
 * Logs under RayPackageHelper.LOG_TAG, and only while the app is debuggable.
 */
public class RayLog {

    public static void v(String msg) {
        if (RayPackageHelper.isDebug) Log.v(RayPackageHelper.LOG_TAG, msg);
    }

    public static void i(String msg) {
        if (RayPackageHelper.isDebug) Log.i(RayPackageHelper.LOG_TAG, msg);
    }

    public static void e(String msg) {
        if (RayPackageHelper.isDebug) Log.e(RayPackageHelper.LOG_TAG, msg);
    }

    public static void httpI(String msg) {
        if (RayPackageHelper.isDebug) Log.i(RayPackageHelper.LOG_TAG, msg);
    }
}
