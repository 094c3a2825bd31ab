/*
 * Hands the Application object to ConnectivityChecker once the application is created, so its
 * static isConnected has a context.
 */
package com.miletia.pigeonsounds;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
    }
}
