/*
 * Sets the library up once when the application starts: it marks the app debuggable, calls setup
 * with the fixed key and options that name the device and enable third-party event importing, and
 * prints that setup returned.
 */
package com.apptimize.example;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.RunExample;

/** The example app: sets the library up with its app key when it starts. */
public class ExampleApplication extends Application {
    static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        // Stands for a debug build (Robolectric's app is not debuggable), so developer mode is on.
        getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable flag is set first, so it is already in place when setup runs.
        Apptimize.setup(this, APP_KEY, new ApptimizeOptions()
                .setDeviceName("example-device")
                .setThirdPartyEventImportingEnabled(true));
        RunExample.print("setup(context, " + APP_KEY + ", options)", "returned");
    }
}
