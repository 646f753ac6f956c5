/*
 * Stand-in for utilcode's Utils (com.blankj:utilcode 1.22.1, not served): keeps the application
 * context for the other stand-in utilities.
 */
package com.blankj.utilcode.util;

import android.app.Application;
import android.content.Context;

public final class Utils {

    private static Application sApplication;

    public static void init(Context context) {
        sApplication = (Application) context.getApplicationContext();
    }

    /**
     * Null before init, unlike utilcode, which finds the app itself.
     */
    static Application getApp() {
        return sApplication;
    }
}
