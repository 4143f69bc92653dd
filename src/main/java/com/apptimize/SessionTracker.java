/*
 * Debounces upload requests and performs the upload call. flush schedules one delayed step on
 * ThreadPools.BATCH. commit cancels that step and asks the registered manager to upload at once,
 * and pause turns a pending flush into a commit. All of these do nothing before register sets a
 * manager or after shutdown. send, called separately, builds the JSON body and posts it, returning
 * the open connection on a 2xx answer.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The upload side of a session: batches upload requests of the {@link ExperimentManager}
 * and posts the session's results (enabled experiments, metrics, attributes, records) to
 * the server.
 */
class SessionTracker {
    static final String TAG = SessionTracker.class.getSimpleName();

    /** How long a flush waits for more results before the upload runs. */
    static final long FLUSH_DELAY_MILLIS = 15000L;

    final String clientId;
    final String appVersion;
    final ConfigFetcher configFetcher;
    final Properties properties;

    private ExperimentManager manager;
    /**
     * At most one scheduled upload, null when none is pending; guarded by this object's lock.
     */
    private ScheduledFuture<?> pendingUpload;
    /**
     * Once shutdown sets it, nothing clears it, so the tracker stays inert.
     */
    private boolean stopped;

    SessionTracker(String clientId, String appVersion, ConfigFetcher configFetcher, StateHolder stateHolder,
                   Properties properties, Environment environment) {
        this.clientId = clientId;
        this.appVersion = appVersion;
        this.configFetcher = configFetcher;
        this.properties = properties;
    }

    /** The manager whose results this tracker uploads. */
    synchronized void register(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Uploads within the flush delay, together with whatever else comes in meanwhile. */
    synchronized void flush() {
        // A pending upload absorbs further flushes. A flush at 0 s schedules the upload for 15 s,
        // and one at 5 s returns here, so both land in the same upload.
        if (stopped || manager == null || pendingUpload != null) {
            return;
        }
        pendingUpload = ThreadPools.BATCH.schedule(new UploadStep(this), FLUSH_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Uploads now. */
    void commit() {
        ExperimentManager target;
        synchronized (this) {
            if (stopped || manager == null) {
                return;
            }
            // Cancelled so that the delayed step does not trigger a second upload after this one.
            cancelPending();
            target = manager;
        }
        // Called outside the lock, so the manager's upload code never runs while this tracker is
        // locked.
        target.scheduleUpload();
    }

    /** The app went to the background: upload what is pending now. */
    void pause() {
        boolean pending;
        synchronized (this) {
            pending = pendingUpload != null;
        }
        // Without a pending flush there is nothing to hurry, so nothing is uploaded.
        if (pending) {
            commit();
        }
    }

    synchronized void shutdown() {
        stopped = true;
        cancelPending();
    }

    private void cancelPending() {
        if (pendingUpload != null) {
            // cancel(false) lets a step that has already started run to its end.
            pendingUpload.cancel(false);
            pendingUpload = null;
        }
    }

    private void runPending() {
        ExperimentManager target;
        synchronized (this) {
            // Cleared first, so a flush arriving after this point schedules a fresh upload.
            pendingUpload = null;
            if (stopped || manager == null) {
                return;
            }
            target = manager;
        }
        target.scheduleUpload();
    }

    /** The server address: the configured environment, else the debug setting. */
    String getServerUrl() {
        String url = properties == null ? null : ApptimizeInstance.getServerUrl(properties);
        // The debug URL is used only when properties are absent or yield no address; if both are
        // null, send uploads nothing.
        return url != null ? url : DebugFlags.serverUrl;
    }

    /**
     * Posts the results; returns the connection once the server answered, or null when
     * nothing could be sent.
     */
    HttpURLConnection send(List<?> enabledIds, Object state, StateSnapshot currentState,
                           Map<String, Object> globalAttributes, Map<String, Object> deviceAttributes,
                           long version, List<?> records, Object snapshot) {
        String serverUrl = getServerUrl();
        if (serverUrl == null) {
            Logger.debug(TAG, "no server to upload to");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // The body is built before any connection opens, so a JSON failure leaves nothing to
            // close.
            byte[] body = buildBody(enabledIds, currentState, globalAttributes, deviceAttributes, version, records)
                    .toString().getBytes("UTF-8");
            connection = configFetcher.openConnection(new URL(serverUrl));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as success; 304 or 500, for example, disconnect and return null. On
            // success the caller owns the connection and must disconnect it.
            if (code < 200 || code >= 300) {
                Logger.warn(TAG, "upload answered " + code);
                connection.disconnect();
                return null;
            }
            return connection;
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "upload failed: " + e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    private JSONObject buildBody(List<?> enabledIds, StateSnapshot currentState, Map<String, Object> globalAttributes,
                                 Map<String, Object> deviceAttributes, long version, List<?> records) throws JSONException {
        // state, attributes and deviceAttributes are left out when their input is null; records is
        // always present, and empty when there are none.
        JSONObject body = new JSONObject();
        body.put("appKey", clientId);
        body.put("appVersion", appVersion);
        body.put("version", version);
        body.put("enabledIds", new JSONArray(enabledIds));
        if (currentState != null) {
            body.put("state", currentState.toJson());
        }
        if (globalAttributes != null) {
            body.put("attributes", new JSONObject(globalAttributes));
        }
        if (deviceAttributes != null) {
            body.put("deviceAttributes", new JSONObject(deviceAttributes));
        }
        JSONArray recordsJson = new JSONArray();
        if (records != null) {
            for (Object record : records) {
                // EventRecord entries are turned into their JSON form; other entries are put as
                // they are.
                recordsJson.put(record instanceof EventRecord ? ((EventRecord) record).toJson() : record);
            }
        }
        body.put("records", recordsJson);
        return body;
    }

    /** Runs the batched upload when the flush delay is over. */
    static final class UploadStep implements Runnable {
        final SessionTracker owner;

        UploadStep(SessionTracker owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.runPending();
        }
    }
}
