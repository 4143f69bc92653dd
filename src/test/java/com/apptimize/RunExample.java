package com.apptimize;

import com.apptimize.example.ExampleActivity;
import com.apptimize.example.ExampleApplication;
import com.apptimize.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric against the server stand-in and prints what each
 * public call returned. Started by the README's example command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RunExample {
    static StubServer server;

    public static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        DebugFlags.serverUrl = server.getUrl();
        Apptimize.synchronous = true;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        print("requests that reached the stand-in", server.requests());
        Apptimize.setModeEnabled(false);
        print("setModeEnabled(false)", "returned");
    }
}
