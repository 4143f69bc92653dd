/*
 * Drives the example application end to end under Robolectric and prints what each step produced
 * instead of asserting on it. A StubServer is started once for the class, and its URL goes into
 * DebugFlags. Then run() feeds experiment data through updateExperiment twice: first with no
 * visual changes, then with a paddingTop change for the label on screen. After that it posts an
 * imported event, stops the activity, fills a user state from a server config, asks for an upload
 * and lists what reached the server. Between steps, settle gives the main looper and background
 * threads time, so each print shows the step just taken.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.apptimize.example.ExampleActivity;
import com.apptimize.example.ExampleApplication;
import com.apptimize.stubs.StubServer;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example app under Robolectric against the server stand-in and prints what each
 * call returned. Started by the README's example command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RunExample {
    // Experiment 7 as the server delivers it: the variant "friendly" of the code block and a variable.
    static final String VALUES = "[{'name':'welcome-text','type':'codeBlock','value':'friendly'},"
            + "{'name':'greeting','type':'string','value':'Hi there'}]";
    static StubServer server;

    public static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        // serverUrl is taken from the running server, so every SDK request made during run() goes
        // to it.
        DebugFlags.serverUrl = server.getUrl();
        Apptimize.synchronous = true;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Builds a version 3 data document with experiment 7 enabled and one experiment child (variant
     * 70) carrying VALUES. records holds the visual updates: it is empty on the first call and
     * holds the label change on the second.
     */
    static JSONObject experiments(JSONArray records) throws Exception {
        return new JSONObject().put("version", 3).put("enabledIds", new JSONArray().put(7)).put("records", records)
                .put("children", new JSONArray().put(new JSONObject("{'type':'experiment','id':7,'variantId':70,"
                        + "'name':'welcome','variantName':'friendly','timestamp':1000}").put("values", new JSONArray(VALUES))));
    }

    /** A visual change for the view: its path from the root and the properties to set. */
    static JSONObject change(View view, JSONObject properties) throws Exception {
        // Steps are collected leaf first while climbing the parents, so addFirst leaves the root
        // at position 0 and the given view last; for example, content frame then label gives
        // [frame step, label step].
        LinkedList<JSONObject> steps = new LinkedList<>();
        // The climb stops at the first parent that is not a View, so the path covers only views.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            JSONObject step = new JSONObject().put("type", "").put("class", v.getClass().getName());
            // Only a child of a ViewGroup gets an index, its position among its siblings; the
            // topmost view gets none.
            if (v.getParent() instanceof ViewGroup) {
                step.put("index", ((ViewGroup) v.getParent()).indexOfChild(v));
            }
            steps.addFirst(step);
        }
        JSONArray path = new JSONArray(steps);
        return new JSONObject().put("path", path).put("id", 7L).put("properties", properties);
    }

    /**
     * Wall-clock loop: drains the Robolectric main looper every 20 ms until millis have passed, so
     * work posted to the main thread from other threads also runs. For example, settle(300) gives
     * about 15 rounds.
     */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        print("developer mode paired with the editor stand-in", server.awaitClient(5000));
        final ExperimentManager em = Apptimize.manager.getExperimentManager();
        // Registered before any data is applied, so events kept from the first update onward are
        // printed.
        em.addEventListener(new EventListener() {
            public void onId(long id) { }
            public void onEvent(String name, EventType type, Map<String, Object> properties) {
                print("event kept", name + " " + properties);
            }
        });
        Apptimize.lifecycleTracker.addListener(new ActivityStateListener() {
            public void onActivityChanged(Activity activity) { print("app in the foreground", activity.getClass().getSimpleName()); }
            public void onForeground() { print("app in the background (600 ms after the last stop)", "seen"); }
            public void onActivityResumed(Activity activity) { }
        });

        // The first pass has no records, so the activity opens without visual changes and its
        // paddingTop is the layout's own value.
        em.updateExperiment(ExperimentDataStore.fromJson(experiments(new JSONArray()), Apptimize.environment), "", "", true);
        settle(300);
        // setup() takes the activity through create, start and resume; the settle afterwards lets
        // tracking from the start reach the metric store before it is read.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        settle(300);
        // Experiment 7 is keyed by 7L in getById, matching the id written in experiments().
        print("metrics of experiment 7, counting what was tracked while its variant runs",
                em.metricStore.getState().getById().get(7L).metrics.toJson());

        // The label is the first child of the content frame, the same view the change path is
        // built from below.
        View label = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        print("label's paddingTop while the activity shows", label.getPaddingTop());
        // One record with one update; the path points to the label by class and index and sets
        // paddingTop to 37, so the next print shows whether the change reached a view already on
        // screen.
        JSONArray records = new JSONArray().put(new JSONObject().put("updates",
                new JSONArray().put(change(label, new JSONObject().put("paddingTop", 37)))));
        em.updateExperiment(ExperimentDataStore.fromJson(experiments(records), Apptimize.environment), "", "", true);
        settle(300);
        print("label's paddingTop after new data with a change for it, still showing", label.getPaddingTop());

        // Posted before the activity stops, so the event is stored by the time the upload is
        // scheduled.
        Apptimize.eventHub.post("imported-event");
        settle(500);
        // Pause, then stop; the 900 ms settle is longer than the 600 ms named in the background
        // listener's message, so that callback has time to fire.
        controller.pause().stop();
        settle(900);

        // A holder with a null user key, separate from the manager's state; enqueueAtFront applies
        // the config before the Runnable prints the resulting values.
        final StateHolder user = new StateHolder(Apptimize.environment, null);
        new CallbackExecutor(user).enqueueAtFront(ExperimentDataStore.fromJson(new JSONObject(
                "{'version':1,'children':[{'type':'config','attribute':'server-template'}]}"), Apptimize.environment),
                new Runnable() {
                    public void run() { print("server settings taken into the user state", user.getState().getValues()); }
                });

        // The 1500 ms settle gives the upload time to post before requests() is read.
        em.scheduleUpload();
        settle(1500);
        // Each recorded request is searched for the four names as quoted JSON strings; for
        // example, a body holding "price" but not "plan" prints " price".
        for (StubServer.Request request : server.requests()) {
            StringBuilder tracked = new StringBuilder();
            for (String name : new String[] {"opened-welcome", "imported-event", "price", "plan"}) {
                tracked.append(request.text().contains("\"" + name + "\"") ? " " + name : "");
            }
            print("the stand-in got " + request.method() + " " + request.path(), request.text().length()
                    + " bytes, holding:" + tracked);
        }
        print("websocket messages the editor stand-in got", server.messages().size());

        // Run at the end because the kill switch below can shut the manager down; the final print
        // shows the manager reference after that.
        Apptimize.setModeEnabled(false);
        print("setModeEnabled(false)", "returned; mode enabled = " + Apptimize.modeEnabled);
        // The guard gets a list holding the running SDK version, the same shape
        // SettingsAndSwitchTest uses to turn the switch on for this version.
        Apptimize.guard.updateFromJson(new JSONObject().put("", new JSONArray().put(SdkInfo.getVersion())));
        print("kill switch for this version: suppressed, manager", Apptimize.guard.isSuppressed() + ", " + Apptimize.manager);
    }
}
