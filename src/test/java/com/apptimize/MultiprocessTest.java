package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MultiprocessTest {
    private Application app;
    private ApptimizeOptions savedOptions;
    private Environment savedEnvironment;

    static class Lock implements StartStopListener {
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onStart() {
            heard.add("start");
        }

        @Override
        public void onStop() {
            heard.add("stop");
        }
    }

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        savedOptions = Apptimize.options;
        savedEnvironment = Apptimize.environment;
        Apptimize.options = new ApptimizeOptions().setMultiprocessModeEnabled(true);
        Apptimize.environment = new Environment(app);
        Intent intent = new Intent(app, ApptimizeService.class);
        IBinder binder = Robolectric.buildService(ApptimizeService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
    }

    @After
    public void restore() {
        Apptimize.options = savedOptions;
        Apptimize.environment = savedEnvironment;
    }

    /** The bridge of an app process with the given pid, made the way the SDK makes it. */
    private BridgeBase bridgeOf(int pid) {
        ShadowProcess.setPid(pid);
        return new Environment(app).getBridge();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void leaderLockIsHeldByOneBridgeAtATime() throws Exception {
        Lock lockA = new Lock();
        Lock lockB = new Lock();
        BridgeBase a = bridgeOf(101);
        a.setListener(lockA);
        BridgeBase b = bridgeOf(102);
        b.setListener(lockB);

        ShadowProcess.setPid(101);
        a.start();
        await(() -> lockA.heard.size() == 1);
        ShadowProcess.setPid(102);
        b.start();
        await(() -> lockB.heard.size() == 1);
        assertEquals("start", lockA.heard.get(0));
        assertEquals("stop", lockB.heard.get(0));
    }
}
