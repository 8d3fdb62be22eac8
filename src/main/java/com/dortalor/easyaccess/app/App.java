/*
 * Publishes a static application context at startup, then creates the app's directories.
 */
package com.dortalor.easyaccess.app;

import android.app.Application;
import android.content.Context;

import com.dortalor.easyaccess.core.storage.FileUtils;

public class App extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this line runs; DefaultPasswordStore relies on it.
        appContext = getApplicationContext();
        FileUtils.createAppDirectories();
    }
}
