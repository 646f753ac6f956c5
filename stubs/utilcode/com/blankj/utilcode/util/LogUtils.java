/*
 * Stand-in for utilcode's LogUtils (com.blankj:utilcode 1.22.1, not served): writes the joined
 * contents to android.util.Log, with the caller's place as a head while the head switch is on.
 */
package com.blankj.utilcode.util;

import android.util.Log;

public final class LogUtils {

    /**
     * One fixed tag, unlike utilcode, which tags by the caller's file.
     */
    private static final String TAG = "LogUtils";
    private static final Config CONFIG = new Config();

    public static Config getConfig() {
        return CONFIG;
    }

    public static void i(Object... contents) {
        Log.i(TAG, format(contents));
    }

    public static void e(Object... contents) {
        Log.e(TAG, format(contents));
    }

    private static String format(Object... contents) {
        StringBuilder sb = new StringBuilder();
        if (CONFIG.logHead) {
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            sb.append(Thread.currentThread().getName()).append(", ").append(caller).append('\n');
        }
        for (Object content : contents) {
            sb.append(content);
        }
        return sb.toString();
    }

    public static final class Config {
        private boolean logHead = true;

        public Config setLogHeadSwitch(boolean logHeadSwitch) {
            logHead = logHeadSwitch;
            return this;
        }
    }
}
