/*
 * Reports whether the device has a connected network, and whether it is Wi-Fi, from the system
 * ConnectivityManager. init() keeps the application context; until it runs, both queries return
 * false.
 */
package com.mivorio.dev137436.app246761;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read through the application context recorded by init().
 */
public final class ConnectionUtils {
    private static Context appContext;

    private ConnectionUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        // With no context recorded yet, no active network is reported.
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile network makes isConnected() true but this false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
