/*
 * Process-wide static holder for the user id and the MAC of the current cloud device.
 * RayLib.getDeviceCodeByUdp compares scan replies against this MAC.
 */
package com.talroro.raysdk.entity.bean;

public class GlobalCacheBean {

    private static long userId;
    private static String currentDeviceMac;

    /**
     * Resets only the user id to 0 and leaves the current MAC as it was.
     */
    public static void clearGlobalCacheBean() {
        userId = 0;
    }

    public static long getUserId() {
        return userId;
    }

    public static void setUserId(long userId) {
        GlobalCacheBean.userId = userId;
    }

    public static String getCurrentCloudMac() {
        return currentDeviceMac;
    }

    public static void setCurrentCloudMac(String currentDeviceMac) {
        GlobalCacheBean.currentDeviceMac = currentDeviceMac;
    }
}
