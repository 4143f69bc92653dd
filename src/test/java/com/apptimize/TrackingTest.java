/*
 * Follows tracking calls from Apptimize's public methods into the experiments store and out to
 * event listeners. It then checks user attributes, diagnostics, the metric store and the attribute
 * merge rules directly. Each test starts and ends with reset(), which shuts the SDK down and
 * clears the static fields that setup fills, so attributes or a manager never carry into the next
 * test. What the SDK wrote is read back by storedNames through a fresh Context2 on the same store,
 * polling because the write may finish after the tracking call returns. The last two tests build
 * MetricStore and AttributeStore by themselves, without setup.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tracking (goals, events, values), user attributes and diagnostics, from the public calls to the stores. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        reset();
    }

    @After
    public void tearDown() {
        reset();
    }

    private static void reset() {
        Apptimize.shutdown();
        Apptimize.runListener = null;
        Apptimize.environment = null;
        Apptimize.guard = null;
        Apptimize.activityTracker = null;
        // Replaced with an empty map, so attributes set before setup in one test never reach the
        // next test's setup.
        Apptimize.pendingAttributes = new HashMap<>();
        // Back to false, so each test chooses its own mode.
        Apptimize.synchronous = false;
    }

    private ExperimentManager setup() {
        Apptimize.synchronous = true;
        Apptimize.setup(app, "app-key", new ApptimizeOptions());
        return Apptimize.manager.getExperimentManager();
    }

    /** The entries kept in the store with one of the wanted names, read back through a store of its own (waits for count). */
    private List<String> storedNames(List<String> wanted, int count) throws Exception {
        List<String> names = new ArrayList<>();
        // Gives up after 10 s and returns whatever matched, leaving the caller's equality
        // assertion to report the shortfall.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            names.clear();
            // A fresh store object each round; its database is closed at the end of the round, so
            // repeated polls leave no connection open.
            Context2 store = new Context2(app, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT);
            for (JSONObject entry : store.getStore().openReader().readAll()) {
                // Only wanted names are kept, in store order, so other entries, such as events
                // that setup records, do not disturb the comparison.
                if (wanted.contains(entry.optString("name"))) {
                    names.add(entry.optString("name"));
                }
            }
            store.getDatabase().close();
            // count is a minimum; more matches also end the wait, and all of them are returned.
            if (names.size() >= count) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return names;
    }

    @Test
    public void goalsEventsAndValuesAreKeptAndListenersTold() throws Exception {
        ExperimentManager em = setup();
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        em.addEventListener(new EventListener() {
            @Override
            public void onId(long id) {
            }

            @Override
            public void onEvent(String name, EventType type, Map<String, Object> properties) {
                told.add(name);
            }
        });

        // Four different public calls, expected in the store and at the listener in call order.
        Apptimize.track("goal");
        Apptimize.manager.trackEvent("opened");
        Apptimize.trackEventValue("price", 2.5);
        Apptimize.trackMetricValue("total", 4);

        List<String> all = Arrays.asList("goal", "opened", "price", "total");
        // storedNames keeps store order, so this checks the order as well as presence.
        assertEquals(all, storedNames(all, 4));
        assertEquals(all, told);
    }

    @Test
    public void valueAndAttributeGivenBeforeAndAfterSetupReachTheStore() throws Exception {
        Apptimize.setAttribute("early", "a"); // before setup: kept until setup hands it on
        Apptimize.trackEventValue("dropped", 1); // before setup: not set up, dropped
        Apptimize.setup(app, "app-key", new ApptimizeOptions());
        Apptimize.trackEventValue("price", 2.5); // queued behind setup
        Apptimize.setAttribute("late", "b");
        // the store is read through a connection of its own only once setup has created it
        ExperimentsTest.await(new ExperimentsTest.Check() { public boolean ok() { return Apptimize.manager != null; } });
        // Waiting for one match and getting exactly ["price"] shows that "dropped" was never
        // stored.
        assertEquals(Collections.singletonList("price"), storedNames(Arrays.asList("dropped", "price"), 1));

        Map<String, Object> both = new HashMap<>();
        both.put("early", "a");
        both.put("late", "b");
        // getAttributes holds both the value set before setup and the one set after it.
        assertEquals(both, Apptimize.getAttributes());
        // Reading through a separate AttributeFilter shows both values were written to the store,
        // not only held in memory.
        AttributeFilter kept = new AttributeFilter(new Context2(app, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT), Apptimize.environment);
        assertEquals(both, kept.getByScope(AttributeScope.USER));
        Apptimize.clearAttributes();
        // Synchronous mode is off in this test, so the clearing is awaited instead of checked at
        // once.
        ExperimentsTest.await(new ExperimentsTest.Check() { public boolean ok() { return Apptimize.getAttributes().isEmpty(); } });
    }

    @Test
    public void goalsTrackedInARowAreKeptInTheirOrder() throws Exception {
        setup();
        // Switched off after setup, so the ten calls queue instead of running in place, and the
        // test checks that queueing keeps their order.
        Apptimize.synchronous = false;
        List<String> goals = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            goals.add("goal" + i);
            Apptimize.track("goal" + i);
        }
        assertEquals(goals, storedNames(goals, goals.size()));
    }

    @Test
    public void attributeChangesAreKeptAndRefreshTargeting() throws Exception {
        ExperimentManager em = setup();
        final AtomicInteger processed = new AtomicInteger();
        final AtomicInteger refreshed = new AtomicInteger(); // the refresh a change starts runs on the caller's thread
        final Thread caller = Thread.currentThread();
        // Calls on the test thread count as refreshes; calls on any other thread count as
        // processing runs, such as the one applyExperiments starts.
        em.addProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                (Thread.currentThread() == caller ? refreshed : processed).incrementAndGet();
            }
        });
        em.applyExperiments(ExperimentDataStore.fromJson(new JSONObject("{\"version\":1}"), Apptimize.environment));
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for that background run, so the counts below start from a settled
        // baseline.
        while (processed.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Baseline taken here, because earlier refreshes may already have happened during setup
        // and applyExperiments.
        int start = refreshed.get();

        Apptimize.manager.setAttribute("plan", "gold");
        // The same key in the device scope is a separate change, which makes the +2.
        Apptimize.manager.setTypedAttribute(AttributeScope.DEVICE, "plan", "big");
        assertEquals("each change refreshes targeting", start + 2, refreshed.get());
        Apptimize.manager.setAttribute("plan", "gold");
        assertEquals("an unchanged value does not", start + 2, refreshed.get());

        AttributeFilter kept = new AttributeFilter(new Context2(app, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT), Apptimize.environment);
        assertEquals(Collections.singletonMap("plan", "gold"), kept.getByScope(AttributeScope.USER));
        assertEquals(Collections.singletonMap("plan", "big"), kept.getByScope(AttributeScope.DEVICE));

        // Clearing the user scope is one more change (+3) and leaves the device value in place.
        Apptimize.manager.clearAttributes(AttributeScope.USER);
        assertEquals(start + 3, refreshed.get());
        kept = new AttributeFilter(new Context2(app, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT), Apptimize.environment);
        assertTrue(kept.getByScope(AttributeScope.USER).isEmpty());
        assertEquals(Collections.singletonMap("plan", "big"), Apptimize.manager.getAttributes(AttributeScope.DEVICE));
    }

    @Test
    public void diagnosticReportedBeforeSetupEndsIsKeptOnce() throws Exception {
        // an activity in another process, without multiprocess mode: setup reports it before the manager exists
        ActivityInfo other = new ActivityInfo();
        other.name = "com.example.Remote";
        other.packageName = app.getPackageName();
        other.processName = app.getPackageName() + ":remote";
        // Registers an activity whose process name differs from the app's, so setup finds a second
        // process.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(other);

        setup();
        String name = EventType.MULTIPROCESS_NOT_ENABLED.getName();
        assertEquals(Collections.singletonList(name), storedNames(Collections.singletonList(name), 1));

        // each kind is kept once a session
        Apptimize.environment.getDiagnostics().logEvent(EventType.MULTIPROCESS_NOT_ENABLED);
        // "marker" is tracked after the repeated report; the stored list [name, marker] shows the
        // repeat was not stored, because a second copy would sit before the marker.
        Apptimize.manager.trackEvent("marker");
        assertEquals(Arrays.asList(name, "marker"), storedNames(Arrays.asList(name, "marker"), 2));
    }

    @Test
    public void metricStoreSumsValuesAndDeltasForRunningVariantsOnly() throws Exception {
        // Built directly, without setup, over the same experiments store.
        final Environment env = new Environment(app);
        final MetricStore store = new MetricStore(new Context2(app, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT), env);
        final Map<Long, TrackedEvent> byId = new HashMap<>();
        byId.put(1L, TrackedEvent.fromJson(new JSONObject("{\"id\":1,\"name\":\"a\"}"), env));
        byId.put(2L, TrackedEvent.fromJson(new JSONObject("{\"id\":2,\"name\":\"b\"}"), env));
        TrackedEvent ended = TrackedEvent.fromJson(new JSONObject("{\"id\":3,\"name\":\"c\"}"), env);
        store.updateState(byId, Collections.singletonList(ended)); // off the worker thread: handed over to it
        // Waits until the two running events are in place; the ended one never appears in getById.
        ExperimentsTest.await(new ExperimentsTest.Check() { public boolean ok() { return store.getState().getById().size() == 2; } });

        // buy gets 2 and 3 here and 10 after removeEvent, for a count of 3 and a sum of 15; the
        // spent deltas add up to 1.5 − 0.5 = 1.0.
        store.recordValue("buy", 2);
        store.recordValue("buy", 3);
        store.recordDelta("spent", 1.5);
        store.recordDelta("spent", -0.5);
        store.removeEvent(2L); // the user runs variant 2: marked, and it goes on counting
        store.recordValue("buy", 10);

        // Both ids show the same counts, because the removed one keeps counting; only id 2 carries
        // run = true.
        JSONObject running = store.getState().getById().get(1L).metrics.toJson();
        // replace(".0", "") removes the double formatting, so [3.0,15.0] compares as [3,15].
        assertEquals("[3,15]", running.getJSONObject("values").getJSONArray("buy").toString().replace(".0", ""));
        assertEquals(1.0, running.getJSONObject("totals").getDouble("spent"), 0);
        assertFalse(running.has("run"));
        JSONObject run = store.getState().getById().get(2L).metrics.toJson();
        assertEquals("[3,15]", run.getJSONObject("values").getJSONArray("buy").toString().replace(".0", ""));
        assertTrue(run.getBoolean("run"));
        // The ended event passed to updateState records nothing.
        assertEquals(0, ended.metrics.toJson().getJSONObject("values").length());
    }

    @Test
    public void attributeStoreMergeRules() {
        AttributeStore store = new AttributeStore();
        Map<String, Object> values = new HashMap<>();
        values.put("age", 30);
        values.put("plan", "gold");
        assertTrue(store.merge(AttributeScope.USER, values));
        // Scopes are kept apart: age in DEVICE is a change even though USER already has age. 30.0
        // against the stored 30 is compared as a number, so it is no change.
        assertTrue(store.merge(AttributeScope.DEVICE, Collections.<String, Object>singletonMap("age", 2)));
        assertFalse("the same number in another type is no change",
                store.merge(AttributeScope.USER, Collections.<String, Object>singletonMap("age", 30.0)));

        // Removing plan is a change; removing it again, once it is absent, is not.
        assertTrue("null removes", store.merge(AttributeScope.USER, Collections.<String, Object>singletonMap("plan", null)));
        assertFalse(store.merge(AttributeScope.USER, Collections.<String, Object>singletonMap("plan", null)));
        assertEquals(Collections.singleton("age"), store.unqualifiedView(AttributeScope.USER).keySet());

        // Clearing the user scope leaves the device scope's age of 2 untouched.
        store.removeQualified(AttributeScope.USER);
        assertTrue(store.unqualifiedView(AttributeScope.USER).isEmpty());
        assertEquals(Collections.singletonMap("age", 2), store.unqualifiedView(AttributeScope.DEVICE));
    }
}
