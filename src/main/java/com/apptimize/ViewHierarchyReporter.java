package com.apptimize;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Sends the instrumented view hierarchy of the current activity to the editor, and asks
 * the editor for the images only it can supply.
 */
class ViewHierarchyReporter {
    static final String TAG = ViewHierarchyReporter.class.getSimpleName();

    final ActivityViewManager manager;
    final MessageHandler messageHandler;
    final Executor worker;
    final UiThreadRunner dispatcher;
    private String serverUrl;
    private JSONObject lastUpdate;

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

    private void sendHierarchy(Activity activity) {
        JSONArray views = manager.getActivityJson(activity);
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "viewHierarchy");
            payload.put("activity", activity.getClass().getName());
            payload.put("views", views);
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

    static void access$100(ViewHierarchyReporter reporter, Activity activity) {
        reporter.sendHierarchy(activity);
    }

    /** Sends one payload through the message handler. */
    static final class SendTask implements Runnable {
        final ViewHierarchyReporter owner;
        final JSONObject payload;

        SendTask(ViewHierarchyReporter owner, JSONObject payload) {
            this.owner = owner;
            this.payload = payload;
        }

        @Override
        public void run() {
            owner.messageHandler.queueOrSend(payload);
        }
    }
}
