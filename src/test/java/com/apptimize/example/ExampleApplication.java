package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.RunExample;

/** The example app: sets the library up with its app key when it starts. */
public class ExampleApplication extends Application {
    static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        Apptimize.setup(this, APP_KEY, new ApptimizeOptions());
        RunExample.print("setup(context, " + APP_KEY + ", options)", "returned");
    }
}
