/*
 * Gson target for a LAN scan reply. The outer object holds one deviceInfo object with the device's
 * name, MAC, IP, auth code, type, id and bound flag. RayLib.getDeviceCodeByUdp parses replies into
 * this class and reads only the MAC and the auth code.
 */
package com.talroro.raysdk.entity.bean;

public class ScanCloudRootInfo {

    /**
     * The field name needs to stay deviceInfo, because Gson matches JSON keys to field names by
     * default and RayLib only parses replies that contain that text.
     */
    private ScanCloudInfo deviceInfo;

    public ScanCloudInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(ScanCloudInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * This is a non-static inner class, so creating one with new requires an enclosing
     * ScanCloudRootInfo instance.
     */
    public class ScanCloudInfo {

        private String deviceName;
        /**
         * Compared with exact equals against GlobalCacheBean's current MAC, so its case and
         * separators must match the cached value.
         */
        private String deviceMac;
        private String deviceIp;
        /**
         * When the MAC matches, this value is stored in preferences under the MAC and set as the
         * current code on CloudRequest.
         */
        private String authCode;
        private String deviceType;
        private long deviceId;
        private boolean binded;

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceMac(String deviceMac) {
            this.deviceMac = deviceMac;
        }

        public String getDeviceMac() {
            return deviceMac;
        }

        public void setDeviceIp(String deviceIp) {
            this.deviceIp = deviceIp;
        }

        public String getDeviceIp() {
            return deviceIp;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }

        public String getAuthCode() {
            return authCode;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceId(long deviceId) {
            this.deviceId = deviceId;
        }

        public long getDeviceId() {
            return deviceId;
        }

        public boolean isBinded() {
            return binded;
        }

        public void setBinded(boolean binded) {
            this.binded = binded;
        }
    }
}
