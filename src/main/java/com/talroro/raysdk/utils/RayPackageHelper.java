/*
 * Replaces the default-true isDebug flag with the application's debuggable manifest flag once init
 * gets a context.
 */
package com.talroro.raysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class RayPackageHelper {
    public static String LOG_TAG = "personCloudLog";
    /**
     * Stays true until init runs with a non-null context; a failed lookup sets it to false.
     */
    public static boolean isDebug = true;

    public static void init(Context application) {
        if (application != null) {
            isDebug = isApkDebugAble(application);
        }
    }

    private static boolean isApkDebugAble(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
