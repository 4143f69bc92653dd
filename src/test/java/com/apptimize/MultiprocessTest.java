/*
 * Checks the multiprocess bridge. Each simulated app process is picked by setting the Robolectric
 * pid and gets its bridge from a new Environment, and all bridges reach the one ApptimizeService
 * bound in startService. Tests cover the manifest entry, a leader lock held by one bridge at a
 * time, shutdown notices spread to every bridge, calls the service cannot route, and replaying a
 * store call in another environment. Apptimize.options and Apptimize.environment are static and
 * swapped per test, so they are saved first and put back in restore.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class MultiprocessTest {
    private Application app;
    private ApptimizeOptions savedOptions;
    private Environment savedEnvironment;

    /**
     * Records start and stop calls in order, so a test can read which lock decision a bridge heard
     * first.
     */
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
        // Multiprocess mode is switched on before any Environment is built here or in bridgeOf.
        Apptimize.options = new ApptimizeOptions().setMultiprocessModeEnabled(true);
        Apptimize.environment = new Environment(app);
        Intent intent = new Intent(app, ApptimizeService.class);
        // The service is created once, and its binder is registered with the shadow application,
        // so every bind to this component in the test reaches the same instance.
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
        // The pid is set before the Environment is built, so the new bridge belongs to that
        // process.
        ShadowProcess.setPid(pid);
        return new Environment(app).getBridge();
    }

    /**
     * Polls for up to 5 s, idling the main looper every 10 ms so service callbacks posted there
     * get to run.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void manifestDeclaresTheBoundService() throws Exception {
        // Reads the source manifest by relative path, so the test relies on the working directory
        // being the module root.
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
        boolean declared = false;
        for (int i = 0; i < services.getLength(); i++) {
            declared |= ApptimizeService.class.getName()
                    .equals(((Element) services.item(i)).getAttribute("android:name"));
        }
        assertTrue(declared);
    }

    /** requestFlush/requestDisconnect through the service: one process holds the lock at a time. */
    @Test
    public void leaderLockIsHeldByOneBridgeAtATime() throws Exception {
        Lock lockA = new Lock();
        Lock lockB = new Lock();
        BridgeBase a = bridgeOf(101);
        a.setListener(lockA);
        BridgeBase b = bridgeOf(102);
        b.setListener(lockB);

        // The pid is set again before each call so that the call acts as that process.
        ShadowProcess.setPid(101);
        a.start();
        await(() -> lockA.heard.size() == 1);
        ShadowProcess.setPid(102);
        b.start();
        await(() -> lockB.heard.size() == 1);
        // a started first and got the lock, so b's first notice is stop, a refusal.
        assertEquals("start", lockA.heard.get(0));
        assertEquals("stop", lockB.heard.get(0));

        ShadowProcess.setPid(101);
        // Once a releases the lock, b retries start up to 50 times, 100 ms apart, until it hears
        // start.
        a.stop();
        for (int i = 0; i < 50 && !lockB.heard.contains("start"); i++) {
            ShadowProcess.setPid(102);
            b.start();
            Thread.sleep(100);
        }
        assertTrue(lockB.heard.contains("start"));
    }

    /** One bridge's shutdown reaches the others through the service, also those that bind later. */
    @Test
    public void stopNoticeReachesEveryBridge() throws Exception {
        ServiceBridge b = (ServiceBridge) bridgeOf(102);
        b.bindService();
        // Idling lets the bind finish before another bridge shuts down.
        shadowOf(Looper.getMainLooper()).idle();
        bridgeOf(101).shutdown();
        await(() -> b.stopped);

        // A bridge that binds after the shutdown still learns of it.
        ServiceBridge late = (ServiceBridge) bridgeOf(103);
        late.bindService();
        await(() -> late.stopped);
    }

    /** Store calls the service cannot route (their bundle keys are blank) must not stop it. */
    @Test
    public void unroutableCallsLeaveTheServiceRunning() throws Exception {
        Lock lockA = new Lock();
        BridgeBase a = bridgeOf(101);
        a.setListener(lockA);
        // Both calls go out before start; if either stopped the service, start would never be
        // answered and the await would fail.
        a.sendEvent("TagRegistry", "saveTags", 1L, new Object[]{"x"});
        a.sendLog("TagRegistry", "saveTags", 1L, new Object[]{"x"});
        a.start();
        await(() -> lockA.heard.contains("start"));
    }

    /** A store call replayed through the store's entry, as the service and the bridges do, ends in the sender's checksum. */
    @Test
    public void replayedStoreCallGivesTheSendersChecksum() {
        // Replaces the multiprocess options from startService with defaults for this test.
        Apptimize.options = new ApptimizeOptions();
        StateHolder sender = new StateHolder(Apptimize.environment, "user");
        Environment otherProcess = new Environment(app);
        // Swapped in before the receiver is built, so the receiver belongs to the other
        // environment.
        Apptimize.environment = otherProcess;
        StateHolder receiver = new StateHolder(otherProcess, "user");
        // Taken before any update, to show that the replay changes the checksum.
        long before = receiver.checksum();

        SdkConfig config = new SdkConfig(5L, 6L, 7L, 8L, null, null, null, null, Collections.<String, String>emptyMap());
        sender.update(config);
        // the store binds and sends its one method under a blank (hidden) name
        long replayed = otherProcess.getServiceProvider().forKey(StateHolder.class.getSimpleName()).track("", new Object[]{config});

        assertNotEquals(before, replayed);
        // The replayed call returns the receiver's new checksum, which equals the sender's, and
        // both now hold the same values.
        assertEquals(sender.checksum(), replayed);
        assertEquals(sender.getState().getValues(), receiver.getState().getValues());
    }
}
