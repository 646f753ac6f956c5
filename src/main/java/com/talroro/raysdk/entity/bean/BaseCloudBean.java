package com.talroro.raysdk.entity.bean;

/**
 * Gson fills this from a device reply; "ret" is read as text, e.g. "0".
 */
public class BaseCloudBean {

    /**
     * Kept as text, so compare with strings like "0".
     */
    private String ret;

    public String getRet() {
        return ret;
    }
}
