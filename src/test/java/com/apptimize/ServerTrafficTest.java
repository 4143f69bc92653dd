package com.apptimize;

import com.apptimize.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTrafficTest {
    @Test
    public void probe() throws Exception {
        StubServer stub = new StubServer(0);
        stub.setLog(System.out);
        DebugFlags.serverUrl = stub.getUrl();
        Apptimize.synchronous = true;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        System.out.println("PROBE sl=" + Apptimize.stateListener);
        Apptimize.stateListener.sync();
        Thread.sleep(1000);
        System.out.println("PROBE reqs=" + stub.requests());
        stub.stop();
    }
}
