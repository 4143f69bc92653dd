/*
 * Builds editor reports in two steps. report posts a ReporterTask to the UI thread runner.
 * sendHierarchy then builds the payload from the activity's views, a screenshot and the latest
 * serverUrl and update, and a SendTask on the worker sends it. Image requests skip the first step
 * and go straight to the worker. serverUrl and lastUpdate are guarded by this object's lock and
 * the differ by its own lock, so the setters can be called from any thread.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Sends the instrumented view hierarchy of the current activity, with a screenshot of the part
 * of the window that changed since the last report, to the editor, and asks the editor for the
 * images only it can supply.
 */
class ViewHierarchyReporter {
    static final String TAG = ViewHierarchyReporter.class.getSimpleName();

    final ActivityViewManager manager;
    final MessageHandler messageHandler;
    final Executor worker;
    final UiThreadRunner dispatcher;
    /**
     * Set by setServerUrl and added to each hierarchy payload while it is not null.
     */
    private String serverUrl;
    /**
     * The editor's latest data, set by update and repeated in every later report until it is
     * replaced.
     */
    private JSONObject lastUpdate;
    /**
     * Shared by every report; diff compares each window with the one drawn before, so calls to it
     * are made under its own lock.
     */
    private final BitmapDiffer differ = new BitmapDiffer();

    /** Base64OutputStream option: encode (3-byte blocks in, 4 characters out). */
    static final int BASE64_ENCODE = 1;

    ViewHierarchyReporter(ActivityViewManager manager, MessageHandler messageHandler, Executor worker, UiThreadRunner dispatcher) {
        this.manager = manager;
        this.messageHandler = messageHandler;
        this.worker = worker;
        this.dispatcher = dispatcher;
    }

    synchronized void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** True while the editor is connected to receive reports. */
    boolean isActive() {
        // SendTask checks this again just before sending, since the connection can drop while a
        // task waits in the worker's queue.
        return messageHandler != null && messageHandler.isConnected();
    }

    /** Reports the hierarchy once there is a current activity. */
    void report() {
        if (messageHandler == null) {
            return;
        }
        dispatcher.post(new ReporterTask(this));
    }

    /** Takes the editor's latest data and reports again. */
    void update(JSONObject data) {
        synchronized (this) {
            // Only the assignment is locked; report is called after the lock is released, since it
            // only posts a task.
            lastUpdate = data;
        }
        report();
    }

    /** The views changed: report again. */
    void update() {
        report();
    }

    /** Asks the editor for an image that only it can supply. */
    void requestUri(URI uri) {
        if (messageHandler == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "imageRequest");
            payload.put("uri", uri.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "image request failed", e);
            return;
        }
        worker.execute(new SendTask(this, payload));
    }

    void sendHierarchy(Activity activity) {
        // When the editor is disconnected, no views are read and no window is drawn.
        if (activity == null || !isActive()) {
            return;
        }
        JSONArray views = manager.getActivityJson(activity);
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "viewHierarchy");
            payload.put("activity", activity.getClass().getName());
            payload.put("views", views);
            addScreenshot(activity, payload);
            // serverUrl and lastUpdate are read under the same lock that setServerUrl and update
            // take, so these reads do not race writes from other threads.
            synchronized (this) {
                if (serverUrl != null) {
                    payload.put("serverUrl", serverUrl);
                }
                if (lastUpdate != null) {
                    payload.put("update", lastUpdate);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "report failed", e);
            return;
        }
        worker.execute(new SendTask(this, payload));
    }

    /**
     * Draws the activity's window; when it differs from the last one drawn, puts the changed
     * region as Base64 PNG under "screenshot" and its bounds under "screenshotBounds".
     */
    private void addScreenshot(Activity activity, JSONObject payload) throws JSONException {
        if (activity.getWindow() == null) {
            return;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        // A root that has not been laid out yet has zero width or height and cannot back a bitmap,
        // so no screenshot is sent.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        Rect changed;
        // diff depends on what earlier calls saw, so two reports must not run it at the same time.
        synchronized (differ) {
            changed = differ.diff(window);
        }
        // When nothing has changed there is no "screenshot" key, and the editor receives only the
        // views.
        if (changed == null || changed.isEmpty()) {
            return;
        }
        // Rect's right and bottom are exclusive, so width and height are right - left and bottom -
        // top; for example, a changed Rect (10, 20, 110, 70) crops a 100 by 50 region starting at
        // (10, 20).
        Bitmap part = Bitmap.createBitmap(window, changed.left, changed.top, changed.width(), changed.height());
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try {
            Base64OutputStream base64 = new Base64OutputStream(encoded, BASE64_ENCODE);
            // PNG is lossless, so compress ignores the quality argument of 100.
            part.compress(Bitmap.CompressFormat.PNG, 100, base64);
            // The stream is closed before encoded is read, so everything written to it has reached
            // the buffer by then.
            base64.close();
        } catch (IOException e) {
            Logger.error(TAG, "screenshot failed", e);
            return;
        }
        JSONArray bounds = new JSONArray();
        // The bounds go out in Rect order [left, top, right, bottom]; the example above gives [10,
        // 20, 110, 70].
        bounds.put(changed.left).put(changed.top).put(changed.right).put(changed.bottom);
        // Base64 output is plain ASCII, so US_ASCII turns the bytes into the string unchanged.
        payload.put("screenshot", new String(encoded.toByteArray(), StandardCharsets.US_ASCII));
        payload.put("screenshotBounds", bounds);
    }

    /** Sends one payload to the editor while it is connected (a report is current state, not queued). */
    static final class SendTask implements Runnable {
        final ViewHierarchyReporter owner;
        final JSONObject payload;

        SendTask(ViewHierarchyReporter owner, JSONObject payload) {
            this.owner = owner;
            this.payload = payload;
        }

        @Override
        public void run() {
            // A payload queued before the editor disconnected is dropped here, not kept for a
            // later connection.
            if (owner.isActive()) {
                owner.messageHandler.sendMessage(payload);
            }
        }
    }
}
