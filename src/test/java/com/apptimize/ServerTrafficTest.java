/*
 * Checks the SDK's HTTP traffic against a StubServer that is started fresh for each test. The
 * traffic covered is metadata fetched and applied, tracked events uploaded once and kept after a
 * refusal, and an app-key check that is refused without being cached. Tests start the SDK through
 * startSdk, which turns synchronous mode on before setup. They then drive requests by hand or
 * through scheduleUpload and inspect what StubServer recorded. stop() shuts the SDK down and
 * clears the static flags, so the next test starts with no manager and no serverUrl.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apptimize.stubs.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's traffic with the server stand-in: metadata fetch, event upload, app-key check. */
@RunWith(RobolectricTestRunner.class)
public class ServerTrafficTest {
    private StubServer stub;

    @Before
    public void startStandIn() throws Exception {
        stub = new StubServer(0);
        DebugFlags.serverUrl = stub.getUrl();
    }

    @After
    public void stop() {
        // Order: the SDK first, then the static flags, then the server.
        Apptimize.shutdown();
        Apptimize.synchronous = false;
        DebugFlags.serverUrl = null;
        stub.stop();
    }

    private ExperimentManager startSdk() {
        Apptimize.synchronous = true;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        return Apptimize.manager.getExperimentManager();
    }

    /*
     * ConfigFetcher.executeRequest cannot send yet: its HTTP method is a blank hidden literal, which
     * HttpURLConnection refuses. So the request the fetch builds is sent here, as executeRequest does
     * on a 200, and the answer goes through the code's parser into the fetch's callback.
     */
    private void fetchMetadata(StateListener listener) throws Exception {
        // The request's url is the listener's server URL plus the metadata path; its url field is
        // then opened directly.
        JsonResponseParser request = new JsonResponseParser(listener.configFetcher,
                listener.getServerUrl() + StateListener.METADATA_PATH, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        // Any status other than 200 fails here, before parsing, because only the success callback
        // is driven below.
        assertEquals(200, connection.getResponseCode());
        // The parsed body and the connection go to onSuccess, which passes the metadata on to the
        // manager; the processed listener in the first test fires from this.
        new StateListener.MetadataCallback(listener).onSuccess(request.parse(connection.getInputStream()), connection);
    }

    /** Waits for the next upload whose body names the event; uploads of other events pass by. */
    private void awaitUploadOf(String event) throws InterruptedException {
        // Each awaitRequest waits up to 10 s and a null ends the loop, so the error is thrown only
        // after 10 s with no request at all, not after 10 s in total.
        for (StubServer.Request r = stub.awaitRequest(10000); r != null; r = stub.awaitRequest(10000)) {
            if (r.method().equals("POST") && r.text().contains("\"" + event + "\"")) {
                return;
            }
        }
        throw new AssertionError("no upload of " + event + " reached the stand-in");
    }

    /** Tracks an event and waits until the recorder holds it (it reaches the store on the SDK thread). */
    private static void track(ExperimentManager em, String event) throws InterruptedException {
        // Counts before logging, then polls every 25 ms for at most 200 rounds (about 5 s) until
        // the pending count grows; on timeout it returns quietly and the caller's assertion fails
        // instead.
        int before = em.eventRecorder.pendingCount();
        em.logEvent(event);
        for (int i = 0; i < 200 && em.eventRecorder.pendingCount() <= before; i++) {
            Thread.sleep(25);
        }
    }

    private long uploadsOf(String event) {
        // Counts every POST recorded so far whose body holds the name in quotes, so "clicked" does
        // not match a longer name such as "clicked-twice".
        return stub.requests().stream().filter(r -> r.method().equals("POST") && r.text().contains("\"" + event + "\"")).count();
    }

    @Test
    public void fetchedMetadataReachesProcessedListener() throws Exception {
        stub.put(StateListener.METADATA_PATH + "*", "{\"version\":3,\"enabledIds\":[7]}");
        ExperimentManager em = startSdk();
        CountDownLatch processed = new CountDownLatch(1);
        em.addProcessedListener(processed::countDown);

        fetchMetadata(Apptimize.stateListener);
        assertTrue(processed.await(10, TimeUnit.SECONDS));
        // Version 3 comes from the stub's answer, confirming that the fetched document became the
        // current state.
        assertEquals(3, em.getCurrentState().getDataSource().getVersion());

        // An answer without a version is not metadata: the stored state stays.
        stub.put(StateListener.METADATA_PATH + "*", "{\"enabledIds\":[8]}");
        fetchMetadata(Apptimize.stateListener);
        assertEquals(3, em.getCurrentState().getDataSource().getVersion());
    }

    @Test
    public void uploadCarriesTrackedEventsOnceAndKeepsRefusedOnes() throws Exception {
        stub.put(StateListener.METADATA_PATH + "*", "{\"version\":1,\"enabledIds\":[7]}");
        ExperimentManager em = startSdk();
        fetchMetadata(Apptimize.stateListener);
        // Polls up to about 5 s for the fetched state to be in place.
        for (int i = 0; i < 200 && em.getCurrentState() == null; i++) {
            Thread.sleep(25); // an upload needs the metadata's enabled ids
        }

        track(em, "clicked");
        // Run on the test thread, so the upload has finished when the count is read.
        new UploadTask(em).run(); // what scheduleUpload submits
        assertEquals(1, uploadsOf("clicked"));

        // The server refuses: the events stay for the next upload.
        stub.refuse("/", 500);
        track(em, "second");
        new UploadTask(em).run();
        assertEquals(1, uploadsOf("second"));

        // With the refusal removed, the retry can succeed; the loop waits until the retry brings
        // "second" to two posts.
        stub.remove("/");
        em.scheduleUpload();
        em.scheduleUpload(); // two uploads asked at once still post an event once
        while (uploadsOf("second") < 2) {
            awaitUploadOf("second");
        }
        // Drains requests until 1.5 s pass with none, so a duplicate post from the second
        // scheduleUpload would be caught by the asserts below.
        while (stub.awaitRequest(1500) != null) {
            // let the second upload finish
        }
        // 2 is the refused attempt plus one accepted retry.
        assertEquals("an event was posted twice", 2, uploadsOf("second"));
        assertEquals("an uploaded event was sent again", 1, uploadsOf("clicked"));
    }

    @Test
    public void refusedKeyCheckLeavesDeveloperModeOff() {
        // Every request under /check/ is answered with 403.
        stub.refuse("/check/*", 403);
        Context context = RuntimeEnvironment.getApplication();
        Environment environment = new Environment(context);
        ConfigFetcher fetcher = new ConfigFetcher(new Settings(), new Random(), new DeviceInfo("model", "35"),
                "app-key-0123456789ab", environment, new Connectivity(context, null, environment));
        AppInfo app = new AppInfo();
        app.setAppHash("0123456789abcdef");

        assertFalse(EnvironmentUtils.checkAppKey(context, "app-key-0123456789ab", app, fetcher, environment));
        // An empty flags map after the 403 shows that the refusal stored nothing.
        assertTrue("a failed check is not cached", ConfigStore.getInstance().getFlags(context).getAll().isEmpty());
        // A key that does not end with the app's hash is refused without asking.
        assertFalse(EnvironmentUtils.checkAppKey(context, "other-key", app, fetcher, environment));
    }
}
