/*
 * Reports connectivity from the active network of the application Context stored by init(). Both
 * queries read that one volatile static field and ask ConnectivityManager for the active
 * NetworkInfo on every call, so no answer is cached. The answers reflect the device only once
 * init() has run.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online or on Wi-Fi, through the application Context kept by
 * init(). Until init() has run both answers are true: a download attempted while offline fails
 * with an error anyway, and callers that gate a file check on the network keep their flags.
 */
// NetworkInfo is deprecated but is what exists down to minSdk 16
@SuppressWarnings("deprecation")
public final class NetworkState {

    private static volatile Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Keeping the application Context rather than the caller's avoids holding an Activity in a
        // static field.
        appContext = context.getApplicationContext();
    }

    public static boolean isOnline() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifiConnected() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        // Wi-Fi counts only when it is the active, connected network; an active network of any
        // other type gives false.
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager =
            (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
