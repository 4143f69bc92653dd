package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Developer mode: the pairing socket, the editor's messages and the view capture. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {
    private StubServer stub;
    private BitmapDrawable background;

    @After
    public void tearDown() {
        if (Apptimize.manager != null && Apptimize.manager.getMessageHandler() != null) {
            Apptimize.manager.getMessageHandler().stop();
        }
        Apptimize.manager = null;
        Apptimize.activityViewManager = null;
        Apptimize.activityTracker = null; // registered with this test's Application
        Apptimize.lifecycleTracker = null;
        DebugFlags.serverUrl = null;
        if (stub != null) {
            stub.stop();
        }
    }

    /** Sets the SDK up in developer mode against the stand-in and resumes an activity with two views. */
    private Activity pairedActivity() throws Exception {
        stub = new StubServer(0);
        DebugFlags.serverUrl = stub.getUrl();
        Field cached = EnvironmentUtils.class.getDeclaredField("cachedDebuggable");
        cached.setAccessible(true);
        cached.set(null, null); // another test class may have cached a release build
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Apptimize.manager = null;
        Apptimize.activityTracker = null;
        Apptimize.synchronous = true;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setDeviceName("device"));
        assertTrue("no pairing socket", stub.awaitClient(5000));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout root = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText("hello");
        root.addView(text);
        root.addView(new Button(activity));
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        background = new BitmapDrawable(activity.getResources(), bitmap);
        root.setBackground(new InsetDrawable(background, 1, 2, 3, 4));
        activity.setContentView(root);
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The next view report the stand-in got (messages are enveloped under the blank key), or null. */
    private JSONObject nextReport(long millis) throws Exception {
        String message;
        while ((message = stub.awaitMessage(millis)) != null) {
            JSONObject payload = new JSONObject(message).optJSONObject("");
            if (payload != null && "viewHierarchy".equals(payload.optString("type"))) {
                return payload;
            }
        }
        return null;
    }

    @Test
    public void editorMessageIsHandledAndAnswered() throws Exception {
        Activity activity = pairedActivity();
        int screenshots = 0;
        JSONObject report = nextReport(5000);
        assertNotNull("no view report when the activity was shown", report);
        while (report != null) {
            screenshots += report.has("screenshot") ? 1 : 0;
            report = nextReport(500);
        }
        // a message without a type (the blank type) ends the preview and refreshes the views:
        // a new report of the activity answers it
        for (int i = 0; i < 2; i++) {
            assertEquals(1, stub.send("{}"));
            ShadowLooper.idleMainLooper();
            report = nextReport(5000);
            assertNotNull("no answer", report);
            assertEquals(activity.getClass().getName(), report.getString("activity"));
            assertEquals(1, report.getJSONArray("views").length());
            screenshots += report.has("screenshot") ? 1 : 0;
        }
        // the window never changed after it was first drawn at its size: one screenshot only
        assertEquals(1, screenshots);
        // the key list went out when the experiments were processed
        assertTrue(stub.messages().stream().anyMatch(m -> m.contains("sdk:deviceModel")));
        // a dynamic variable the app reads is listed to the editor
        Apptimize.getVariable(new ApptimizeVar<>("greeting", "string", "hi"));
        String variables = stub.awaitMessage(5000);
        assertNotNull(variables);
        assertTrue(variables, variables.contains("greeting"));
    }

    @Test
    public void offlineMutesTheEditorConnection() throws Exception {
        pairedActivity();
        MessageHandler handler = Apptimize.manager.getMessageHandler();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Apptimize.connectivityObserver.run();
        assertTrue(!handler.isConnected());
        shadowOf(network).setActiveNetworkInfo(connected);
        Apptimize.connectivityObserver.run();
        for (int i = 0; i < 50 && !handler.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(handler.isConnected());
    }

    @Test
    public void viewCaptureHoldsTheActivityViews() throws Exception {
        Activity activity = pairedActivity();
        ActivityViewManager manager = Apptimize.activityViewManager;
        List<String> classes = new ArrayList<>();
        List<Integer> reports = new ArrayList<>();
        List<Object> backgrounds = new ArrayList<>();
        manager.dispatcher.addCallback(a -> {
            View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            try {
                JSONArray properties = manager.instrumentor.getModuleRegistry().describeProperties(root, "name", "value");
                for (int i = 0; i < properties.length(); i++) {
                    if ("background".equals(properties.getJSONObject(i).getString("name"))) {
                        backgrounds.add(properties.getJSONObject(i).get("value"));
                    }
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            Set<Experiment> nodes = new HashSet<>();
            manager.getActivityState(a).collectDescendants(nodes);
            for (Experiment node : nodes) {
                List<EventRecord> chain = node.getEventChain();
                classes.add(chain.get(chain.size() - 1).getClassName());
            }
            reports.add(manager.getActivityJson(a).length());
        });
        ShadowLooper.idleMainLooper();
        assertTrue(classes.toString(), classes.contains(TextView.class.getName()));
        assertTrue(classes.toString(), classes.contains(Button.class.getName()));
        assertTrue(classes.toString(), classes.contains(LinearLayout.class.getName()));
        assertEquals(List.of(1), reports);
        // a drawable that is no colour is described by the tag of the bitmap inside its insets
        assertEquals(1, backgrounds.size());
        assertEquals(new DrawableTag(background).getKey(),
                ((JSONObject) backgrounds.get(0)).getString(DrawableSerializer.KEY_TAG));
    }

    /** Records what a SocketConnection tells its listener. */
    static final class Recorder implements ConnectionListener {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onMessage(JSONObject message) {
            events.add(message.toString());
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        String next() throws InterruptedException {
            return events.poll(8, TimeUnit.SECONDS);
        }
    }

    private static String longText(int length) {
        StringBuilder text = new StringBuilder();
        java.util.Random random = new java.util.Random(8);
        while (text.length() < length) {
            text.append(Long.toString(random.nextLong(), 36));
        }
        return text.toString();
    }

    @Test
    public void framesRoundTripThroughTheClient() throws Exception {
        stub = new StubServer(0);
        SocketConnection connection = new SocketConnection(stub.getUrl(), new WebSocketFactoryAdapter(null),
                new Environment(RuntimeEnvironment.getApplication()));
        Recorder recorder = new Recorder();
        try {
            connection.attach(recorder, true);
            assertEquals("connected", recorder.next());
            assertTrue(stub.awaitClient(5000));
            // lengths in 7 bits, 16 bits and 64 bits, both ways
            for (int length : new int[] {10, 1000, 70000}) {
                JSONObject in = new JSONObject().put("k", longText(length));
                assertEquals(1, stub.send(in.toString()));
                assertEquals(in.toString(), recorder.next());
                JSONObject out = new JSONObject().put("k", longText(length));
                connection.send(out);
                assertEquals(out.toString(), stub.awaitMessage(5000));
            }
        } finally {
            connection.terminate();
        }
    }

    @Test
    public void closedSocketReconnects() throws Exception {
        stub = new StubServer(0);
        SocketConnection connection = new SocketConnection(stub.getUrl(), new WebSocketFactoryAdapter(null),
                new Environment(RuntimeEnvironment.getApplication()));
        Recorder recorder = new Recorder();
        try {
            connection.attach(recorder, true);
            assertEquals("connected", recorder.next());
            connection.close();
            assertEquals("disconnected", recorder.next());
            assertEquals("connected", recorder.next()); // after the reconnect delay
            assertTrue(connection.isOpen());
            connection.terminate();
            String after = recorder.events.poll(4, TimeUnit.SECONDS);
            if ("disconnected".equals(after)) {
                after = recorder.events.poll(4, TimeUnit.SECONDS);
            }
            assertNull(after); // stopped: no reconnect
        } finally {
            connection.terminate();
        }
    }
}
