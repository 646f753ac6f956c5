/*
 * Stand-in for the Android host part that Robolectric leaves to the app's environment: a connected
 * network, mounted storage, each started service run as Android runs an IntentService (one
 * instance for the intent, destroyed once it is handled), and the main looper idled while waiting.
 */
package com.talroro.stub;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {

    private static final long TIMEOUT_MILLIS = 30000;
    private final Application app;
    private int startId;

    public AndroidHost(Application app) {
        this.app = app;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs each service that startService recorded, in order, each until its intent is handled. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
                service.startCommand(0, ++startId);
                long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
                // A service that never stops itself is destroyed after TIMEOUT_MILLIS anyway,
                // unlike Android, which keeps a started service running until it is stopped.
                while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(5);
                }
                service.destroy();
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the started services and the main looper until the condition holds; false on timeout. */
    public boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
