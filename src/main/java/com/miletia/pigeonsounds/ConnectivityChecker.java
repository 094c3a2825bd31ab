/*
 * Keeps a static Context set by App.onCreate, and asks ConnectivityManager for the active network
 * on every isConnected call.
 */
package com.miletia.pigeonsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. App hands it the application context.
 */
public class ConnectivityChecker {
    private static Context context;

    static void setContext(final Context context) {
        ConnectivityChecker.context = context;
    }

    public static boolean isConnected() {
        // setContext must have run first, since context is set nowhere else.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
