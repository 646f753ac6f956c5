/*
 * Stand-in for the native P2P proxy library (p2pproxy_ray2, not to be had): a Robolectric shadow of
 * P2PProxy, listed in robolectric.properties. RunProxy connects to a running RayCloudDevice stand-in
 * with the given MAC, and the host and ports it hands back are that device's loopback ones.
 */
package com.talroro.p2p;

import com.talroro.raysdk.manager.RayConstant;
import com.talroro.stub.RayCloudDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = P2PProxy.class, isInAndroidSdk = false)
public class ShadowP2PProxy {

    private static final String DEVICE_PREFIX = "p2pproxy:";
    private static volatile RayCloudDevice connected;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static int RunProxy(int proxyPort, String devid, int loginsvrid, int devport) {
        RayCloudDevice device = devid != null && devid.startsWith(DEVICE_PREFIX)
                ? RayCloudDevice.online(devid.substring(DEVICE_PREFIX.length())) : null;
        if (device == null) {
            return RayConstant.DEVICE_OFFLINE_ERROR;
        }
        connected = device;
        return 0;
    }

    @Implementation
    protected static int Close() {
        connected = null;
        return 0;
    }

    @Implementation
    protected static int IsConnected() {
        RayCloudDevice device = connected;
        return device != null && RayCloudDevice.online(device.mac()) == device ? 1 : 0;
    }

    @Implementation
    protected static int GetHttpDlPort() {
        return connected.downloadPort();
    }

    @Implementation
    protected static int GetHttpV4Port() {
        return connected.apiPort();
    }

    @Implementation
    protected static String GetHostString() {
        return "127.0.0.1";
    }

    @Resetter
    public static void reset() {
        connected = null;
    }
}
