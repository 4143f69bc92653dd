package com.apptimize;

import android.content.pm.ApplicationInfo;

import com.apptimize.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {
    @Test
    public void explore() throws Exception {
        StubServer stub = new StubServer(0);
        stub.setLog(System.out);
        ShadowLog.stream = System.out;
        try {
            DebugFlags.serverUrl = stub.getWsUrl();
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            Apptimize.synchronous = true;
            Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setDeviceName("dev"));
            System.out.println("CLIENT " + stub.awaitClient(5000));
            System.out.println("MSG " + stub.awaitMessage(2000));
            System.out.println("SENT " + stub.send("{}"));
            System.out.println("MSG " + stub.awaitMessage(2000));
            System.out.println("SENT " + stub.send("{\"\":\"x\"}"));
            System.out.println("MSG " + stub.awaitMessage(2000));
        } finally {
            DebugFlags.serverUrl = null;
            stub.stop();
        }
    }
}
