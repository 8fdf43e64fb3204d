/*
 * Application entry point: it starts Crashlytics through Fabric, then creates the AppDelegate
 * singleton before any activity runs.
 */
package ua.landefen.quiktrak.Tools;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class QuikTrakApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        AppDelegate.create(this);

    }
}
