/*
 * Tests how server config nodes, the kill switch held by SessionCache and the mode switch act on
 * the SDK's static state, and whether third-party events are imported and exported. The tests
 * share Apptimize's static fields, so reset() runs both before and after each test: it nulls the
 * SDK parts, drains the event hub and restores modeEnabled. The external tracker is simulated with
 * reflection. The manager's trackMethod and participationMethod fields are pointed at this class's
 * static track and participated, whose calls collect into exported.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server settings, the kill switch, the mode switch and third-party events. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSwitchTest {
    /**
     * Static because the reflected methods are static and have no instance to write to; emptied in
     * reset.
     */
    static final List<String> exported = Collections.synchronizedList(new ArrayList<String>());

    Application app;
    Environment env;

    // What the external tracker's two methods receive (the class the code looks up is hidden).
    static void track(String event, Map<String, String> data) {
        // Records the event name followed by the map's values in list form, so one string can be
        // searched for the experiment and variant names.
        exported.add(event + data.values());
    }

    static void participated(String event, String[] tests) {
        // Records only the number of tests; for example, an event "p" with one test gives "p1".
        exported.add(event + tests.length);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        env = new Environment(app);
        // reset is also the @After method, so each test starts and ends with the same cleared
        // statics.
        reset();
    }

    @After
    public void reset() {
        Apptimize.synchronous = false;
        Apptimize.manager = null;
        Apptimize.guard = null;
        Apptimize.environment = null;
        Apptimize.activityTracker = null;
        Apptimize.lifecycleTracker = null;
        Apptimize.thirdPartyBridge = null;
        Apptimize.eventHub.setBridge(null);
        // Drained so an event posted in one test is not delivered in the next.
        Apptimize.eventHub.drain();
        // Restored because modeSwitchClearsTheCachesUnlessSuppressed leaves it false.
        Apptimize.modeEnabled = true;
        exported.clear();
    }

    /**
     * A version 1 data document holding a single config node with the given attribute.
     */
    private ExperimentDataStore config(String attribute) throws Exception {
        JSONObject node = new JSONObject().put("type", "config").put("attribute", attribute);
        return ExperimentDataStore.fromJson(new JSONObject().put("version", 1)
                .put("children", new JSONArray().put(node)), env);
    }

    private ExperimentManager setup(boolean thirdParty) {
        Apptimize.synchronous = true;
        // One flag drives both importing and exporting, so one test covers both on and the other
        // both off.
        Apptimize.setup(app, "app-key", new ApptimizeOptions()
                .setThirdPartyEventImportingEnabled(thirdParty)
                .setThirdPartyEventExportingEnabled(thirdParty));
        assertNotNull(Apptimize.manager);
        return Apptimize.manager.getExperimentManager();
    }

    private static JSONObject disabling() throws Exception {
        // A guard document listing the running SDK version; unlike "0.0.0", it names this SDK, so
        // updateFromJson turns the switch on.
        return new JSONObject().put("", new JSONArray().put(SdkInfo.getVersion()));
    }

    @Test
    public void configSettingsReachTheUserStateBeforeTheConfigRuns() throws Exception {
        StateHolder holder = new StateHolder(env, null);
        final StateHolder keyed = new StateHolder(env, "user-1");
        final List<SdkConfig> seen = new ArrayList<>();
        // A null-keyed holder and a holder keyed "user-1" each apply the same config. seen is read
        // straight afterwards, so both runnables are expected to have run by the time
        // enqueueAtFront returns.
        new CallbackExecutor(holder).enqueueAtFront(config("template"), () -> seen.add(holder.getState()));
        new CallbackExecutor(keyed).enqueueAtFront(config("template"), () -> seen.add(keyed.getState()));

        SdkConfig state = seen.get(0);
        assertSame(holder.getState(), state);
        assertTrue(state.attributes.containsValue("template"));
        // The upload interval stays at its default, because the config node sets only an
        // attribute.
        assertEquals(SdkConfig.DEFAULT_UPLOAD_INTERVAL, (long) state.uploadInterval);
        // the holder's user key outlives what a config sets
        assertTrue(seen.get(1).attributes.containsValue("user-1"));
        assertFalse(seen.get(1).attributes.containsValue("template"));
    }

    @Test
    public void configLoaderDropsTagsNoLongerNeededThenRunsTheConfig() throws Exception {
        // The registry is backed by the experiments store and starts with a tag set under "stale"
        // that no config asks for.
        TagRegistry registry = new TagRegistry(Context2Factory.create(app, StoreNames.EXPERIMENTS, Executors.newSingleThreadExecutor()),
                env, null, new UiThreadRunner(), Executors.newSingleThreadExecutor());
        // The listener returns a lookup that answers null for every name.
        registry.setListener(() -> name -> null);
        registry.putTags("stale", Collections.singleton("t"));
        final List<Map<String, ?>> tagsWhenRun = new ArrayList<>();

        registry.getCallbackExecutor().enqueueAtFront(config("a"), () -> tagsWhenRun.add(registry.getTags()));

        assertEquals(1, tagsWhenRun.size());
        // The tags are already empty when the runnable runs, so dropping them happens before the
        // config's runnable, not after it.
        assertTrue(tagsWhenRun.get(0).isEmpty());
    }

    @Test
    public void killSwitchSilencesTheLifecycleListeners() throws Exception {
        SessionCache cache = new SessionCache(app, env, false, false);
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(null, env, cache);
        final List<String> calls = new ArrayList<>();
        tracker.addListener(new ActivityStateListener() {
            public void onActivityChanged(Activity a) { calls.add("started"); }
            public void onForeground() { calls.add("inactive"); }
            public void onActivityResumed(Activity a) { calls.add("resumed"); }
        });
        Activity activity = new Activity();

        // Started before suppression, so "started" is recorded; the stop below comes after the
        // switch is on.
        tracker.onActivityStarted(activity);
        assertFalse(cache.isSuppressed());
        cache.updateFromJson(disabling());
        assertTrue(cache.isSuppressed());
        tracker.onActivityStopped(activity);
        // Polls up to about 5 s (100 rounds of 50 ms) for the tracker to go inactive after the
        // stop.
        for (int i = 0; i < 100 && !tracker.isInactive(); i++) {
            Thread.sleep(50);
        }

        assertTrue(tracker.isInactive());
        // Only "started": the tracker still goes inactive, but the inactive callback is silenced.
        assertEquals(Collections.singletonList("started"), calls);
    }

    @Test
    public void killSwitchShutsTheRunningSdkDown() throws Exception {
        ExperimentManager em = setup(false);
        // A list naming another version leaves the guard as it was, so the manager remains.
        Apptimize.guard.updateFromJson(new JSONObject().put("", new JSONArray().put("0.0.0")));
        assertNotNull("another version's switch leaves this one on", Apptimize.manager);

        Apptimize.guard.updateFromJson(disabling());

        assertNull(Apptimize.manager);
        // The old manager reference has shutdown set, showing it was shut down and not only
        // dropped.
        assertTrue(em.shutdown);
        assertFalse(Apptimize.guard.isEnabled());
    }

    @Test
    public void modeSwitchClearsTheCachesUnlessSuppressed() {
        Apptimize.synchronous = true;
        // Synchronous, so the cache clearing done by setModeEnabled has finished before the
        // asserts.
        Apptimize.primaryCache.put("k", 1);

        Apptimize.setModeEnabled(false);
        assertFalse(Apptimize.modeEnabled);
        assertTrue(Apptimize.primaryCache.isEmpty());

        // The guard built here is the suppressed kind the message below refers to; with it in
        // place, setModeEnabled(true) leaves modeEnabled false.
        Apptimize.guard = new SessionCache(app, env, false, true);
        Apptimize.setModeEnabled(true);
        assertFalse("an SDK suppressed in debug mode ignores the switch", Apptimize.modeEnabled);
    }

    @Test
    public void thirdPartyEventsAreImportedAndExportedWhenAsked() throws Exception {
        ExperimentManager em = setup(true);
        List<String> tracked = listen(em);
        hookExternalTracker(em);

        Apptimize.eventHub.post("external-event");
        // Experiment 7, variant 70, named "test" and "variant" with no events. The first exported
        // entry must hold both names, and the two entries come from the reflected methods.
        em.notifyExternalTracker(new UpdateEvent(EventSource.DEFAULT, EventScope.DEFAULT, 7L, 70L,
                "test", "variant", Collections.<TrackEvent>emptyList(), null));

        // The posted external event reached the manager's listener exactly once.
        assertEquals(Collections.singletonList("external-event"), tracked);
        assertEquals(2, exported.size());
        assertTrue(exported.get(0).contains("test") && exported.get(0).contains("variant"));
    }

    @Test
    public void thirdPartyEventsStayOutWhenNotAsked() throws Exception {
        ExperimentManager em = setup(false);
        List<String> tracked = listen(em);
        hookExternalTracker(em);

        Apptimize.eventHub.post("external-event");
        em.notifyExternalTracker(new UpdateEvent(EventSource.DEFAULT, EventScope.DEFAULT, 7L, 70L,
                "test", "variant", Collections.<TrackEvent>emptyList(), null));

        // With both options off, nothing is imported and nothing reaches the reflected methods,
        // even though they are set.
        assertTrue(tracked.isEmpty());
        assertTrue(exported.isEmpty());
    }

    private static List<String> listen(ExperimentManager em) {
        final List<String> tracked = Collections.synchronizedList(new ArrayList<String>());
        em.addEventListener(new EventListener() {
            public void onId(long id) { }
            public void onEvent(String name, EventType type, Map<String, Object> properties) { tracked.add(name); }
        });
        return tracked;
    }

    private static void hookExternalTracker(ExperimentManager em) throws Exception {
        set(em, "trackMethod", SettingsAndSwitchTest.class.getDeclaredMethod("track", String.class, Map.class));
        set(em, "participationMethod", SettingsAndSwitchTest.class.getDeclaredMethod("participated", String.class, String[].class));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Looks the field up on the object's own class, not a superclass; an unknown name throws
        // NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
