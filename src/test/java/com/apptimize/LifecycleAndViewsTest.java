/*
 * Covers the SDK's Android-side behaviour under Robolectric: foreground and background detection
 * with its debounce, the view result cache, and visual changes applied from experiment data to a
 * test activity's views. setUp starts the SDK synchronously, and tearDown shuts it down and nulls
 * the static trackers and mode flag. change records a view's path from the root, and
 * runExperimentChanging wraps such updates in version-2 experiment data for the experiment
 * manager. The image test serves a PNG from a local stub server to exercise the image cache and a
 * background set from it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleAndViewsTest {

    /** An app screen: a layout holding a text view and a plain view. */
    public static class ScreenActivity extends Activity {
        /**
         * The tests address these views in visual changes and read back their properties.
         */
        TextView label;
        View panel;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            label = new TextView(this);
            label.setText("hello");
            panel = new View(this);
            layout.addView(label);
            layout.addView(panel);
            setContentView(layout);
        }
    }

    /** Records what the foreground/background tracker tells its listeners. */
    static class Recorder implements ActivityStateListener {
        /**
         * Each latch opens once: onActivityChanged opens foreground, and onForeground, not any
         * background callback, opens the latch named background, which the tests wait on after the
         * activity stops.
         */
        final CountDownLatch foreground = new CountDownLatch(1);
        final CountDownLatch background = new CountDownLatch(1);
        /**
         * volatile because the tracker may write it on another thread than the one that reads it
         * after the await.
         */
        volatile Activity shown;

        @Override
        public void onActivityChanged(Activity activity) {
            shown = activity;
            foreground.countDown();
        }

        @Override
        public void onForeground() {
            background.countDown();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }
    }

    @Before
    public void setUp() {
        Apptimize.synchronous = true;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
    }

    @After
    public void tearDown() {
        Apptimize.shutdown();
        // Nulled after shutdown so listeners added to these trackers, such as a Recorder, are not
        // carried into the next test.
        Apptimize.activityTracker = null;
        Apptimize.lifecycleTracker = null;
        Apptimize.synchronous = false;
    }

    @Test
    public void activityToForegroundAndBackIsSeenAfterDebounce() throws Exception {
        Recorder recorder = new Recorder();
        Apptimize.lifecycleTracker.addListener(recorder);

        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        // setup() drives the activity through create, start and resume, which is what the tracker
        // reports.
        assertTrue(recorder.foreground.await(2, TimeUnit.SECONDS));
        assertSame(controller.get(), recorder.shown);

        // Timing starts just before stop; the notice must take at least 550 ms, which shows a
        // debounce delay rather than an immediate call.
        long stopped = System.nanoTime();
        controller.pause().stop();
        assertTrue(recorder.background.await(3, TimeUnit.SECONDS));
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stopped) >= 550);
    }

    @Test
    public void quickReturnWithinTheDebounceIsNoBackground() throws Exception {
        Recorder recorder = new Recorder();
        Apptimize.lifecycleTracker.addListener(recorder);
        ActivityController<ScreenActivity> first = Robolectric.buildActivity(ScreenActivity.class).setup();
        assertTrue(recorder.foreground.await(2, TimeUnit.SECONDS));

        first.pause().stop();
        // A second activity comes up before the debounce runs out, so no notice arrives within 1.2
        // s and the tracker still counts the app as active.
        Robolectric.buildActivity(ScreenActivity.class).setup();

        assertFalse(recorder.background.await(1200, TimeUnit.MILLISECONDS));
        assertFalse(Apptimize.lifecycleTracker.isInactive());
    }

    @Test
    public void viewCacheKeepsStateAndElementsOfOneKeyApart() {
        // One key holds both a state and an element list, stored by separate puts, and neither put
        // replaces the other.
        ResultCache<Object> cache = new ResultCache<Object>(false);
        Object key = new Object();
        ViewState state = ViewState.create(key, null, null, IdGenerator.create(), null);
        List<EventRecord> elements = new ArrayList<EventRecord>();

        cache.putState(key, state);
        cache.putElements(key, elements);

        assertSame(state, cache.getState(key));
        assertSame(elements, cache.getElements(key));
    }

    @Test
    public void visualChangesAreAppliedToTheViewsOfAShownActivity() throws Exception {
        // Only create() here, so the experiment data is in place before the activity starts and
        // resumes.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create();
        ScreenActivity activity = controller.get();
        runExperimentChanging(
                change(activity.label, new JSONObject().put("paddingTop", 37).put("textColor", new JSONObject().put("", 0.2))),
                change(activity.panel, new JSONObject().put("background", new JSONObject().put("color", Color.RED)).put("alpha", 0.5)));
        final List<Long> enrolled = new ArrayList<Long>();
        // Registered before the activity shows, so it catches the enrollment of experiment 7, the
        // id that change puts on each update.
        Apptimize.manager.getExperimentManager().addEventListener(new EventListener() {
            @Override
            public void onId(long id) {
                enrolled.add(id);
            }

            @Override
            public void onEvent(String name, EventType type, Map<String, Object> properties) {
            }
        });

        // The views are read right after visible(), with no waiting, so the changes must already
        // be applied by then in synchronous mode.
        controller.start().resume().visible();

        assertEquals(37, activity.label.getPaddingTop());
        assertEquals(Color.rgb(51, 51, 51), activity.label.getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) activity.panel.getBackground()).getColor());
        assertEquals(0.5f, activity.panel.getAlpha(), 0f);
        assertTrue(enrolled.contains(7L));
    }

    @Test
    public void dataAppliedWhileAnActivityShowsReachesItsViews() throws Exception {
        // This activity is already resumed when the data arrives, so the test polls for the
        // padding instead of reading it at once.
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        runExperimentChanging(change(activity.label, new JSONObject().put("paddingTop", 21)));
        final TextView label = activity.label;
        ExperimentsTest.await(new ExperimentsTest.Check() { public boolean ok() { return label.getPaddingTop() == 21; } });
    }

    @Test
    public void imageFromTheServerBecomesAViewBackground() throws Exception {
        // The 3×2 size lets the width check at the end identify this image.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        StubServer server = new StubServer(0);
        try {
            server.put("/img.png", "image/png", png.toByteArray());
            URI uri = URI.create(server.getUrl() + "/img.png");
            ImageCache images = Apptimize.activityViewManager.imageCache;
            // The download completes in the background, so the loop polls up to 5 s for the
            // drawable.
            images.downloader.download(uri, 1);
            for (long end = System.currentTimeMillis() + 5000; images.createHandle().getDrawable(uri) == null
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertNotNull(images.createHandle().getDrawable(uri));
            // A URI already loaded is not waited for again.
            Thread waiter = new Thread(() -> images.diskCache.awaitLoad(uri));
            waiter.setDaemon(true);
            waiter.start();
            waiter.join(2000);
            assertFalse(waiter.isAlive());

            ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create();
            View panel = controller.get().panel;
            runExperimentChanging(change(panel, new JSONObject().put("background", new JSONObject().put("image", uri.toString()))));
            controller.start().resume().visible();

            // The background is the very drawable the cache hands out, and its width of 3 ties it
            // to the served PNG.
            assertSame(images.createHandle().getDrawable(uri), panel.getBackground());
            assertEquals(3, ((BitmapDrawable) panel.getBackground()).getBitmap().getWidth());
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop();
        }
    }

    /** A visual-change update setting properties of the view, addressed by its path from the root view. */
    private static JSONObject change(View view, JSONObject properties) throws Exception {
        JSONArray path = new JSONArray();
        // Walks up from the view through parents that are Views, recording each step's class and
        // its index in the parent; a step whose parent is not a ViewGroup gets no index.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            JSONObject step = new JSONObject().put("type", "").put("class", v.getClass().getName());
            if (v.getParent() instanceof ViewGroup) {
                step.put("index", ((ViewGroup) v.getParent()).indexOfChild(v));
            }
            path.put(step);
        }
        // path was gathered leaf-first, so it is reversed to run from the root down.
        JSONArray fromRoot = new JSONArray();
        for (int i = path.length() - 1; i >= 0; i--) {
            fromRoot.put(path.get(i));
        }
        return new JSONObject().put("path", fromRoot).put("id", 7L).put("properties", properties);
    }

    /** Runs experiment data whose visual-change record holds the given updates. */
    private static void runExperimentChanging(JSONObject... updates) throws Exception {
        // A single record holds all the given updates; unlike the version-3 data in
        // ExperimentsTest, it has a records list and no enabledIds.
        JSONObject data = new JSONObject().put("version", 2).put("records",
                new JSONArray().put(new JSONObject().put("updates", new JSONArray(updates))));
        ExperimentManager em = Apptimize.manager.getExperimentManager();
        em.updateExperiment(ExperimentDataStore.fromJson(data, Apptimize.environment), "", "", true);
    }
}
