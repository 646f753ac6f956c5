/*
 * Stand-in for utilcode's SPUtils (com.blankj:utilcode 1.22.1, not served): the default
 * SharedPreferences file "spUtils" of the application.
 */
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {

    private final SharedPreferences sp;

    private SPUtils() {
        sp = Utils.getApp().getSharedPreferences("spUtils", Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        // A new instance each call, unlike utilcode, which caches one.
        return new SPUtils();
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
