/*
 * Drives metadata fetches. create registers the listener with the StateHolder and starts the first
 * sync. Every sync queues a FetchTask on the environment's executor, which resolves the server
 * address and asks the ConfigFetcher for the metadata with a MetadataCallback. JSON answers are
 * parsed into an ExperimentDataStore and passed to the manager; failures and non-JSON answers are
 * only logged. A settings change triggers a refetch only when the StateHolder checksum differs
 * from the last one seen.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the experiment metadata from the server and hands it to the {@link ExperimentManager}:
 * once at setup, when the editor asks for a sync, and when the SDK settings (StateHolder) change.
 * The fetch runs on the SDK worker thread.
 */
class StateListener {
    static final String TAG = StateListener.class.getSimpleName();

    /** Path of the metadata under the server address; the request appends the app key. */
    static final String METADATA_PATH = "/metadata/";

    final ConfigFetcher configFetcher;
    final ExperimentManager manager;
    final Properties properties;
    final StateHolder stateHolder;
    final Environment environment;

    /**
     * Checksum of the StateHolder at the last fetch decision; it starts at the value read in the
     * constructor, so a later onStateChanged with unchanged settings does nothing.
     */
    private long lastStateChecksum;

    private StateListener(ConfigFetcher configFetcher, ExperimentManager manager, Properties properties,
                          StateHolder stateHolder, Environment environment) {
        this.configFetcher = configFetcher;
        this.manager = manager;
        this.properties = properties;
        this.stateHolder = stateHolder;
        this.environment = environment;
        this.lastStateChecksum = stateHolder.checksum();
    }

    static StateListener create(ConfigFetcher configFetcher, ExperimentManager manager, Properties properties,
                                List<Object> participationListeners, Object eventHub, List<Object> metadataListeners,
                                StateHolder stateHolder, Environment environment, boolean testMode) {
        StateListener listener = new StateListener(configFetcher, manager, properties, stateHolder, environment);
        stateHolder.setListener(listener);
        listener.sync();
        return listener;
    }

    /** Fetches the metadata again. */
    void sync() {
        // Returns once the task is queued; the fetch itself runs on the executor's thread.
        environment.getExecutor().execute(new FetchTask(this));
    }

    /** The SDK settings changed: fetch again when they really differ from the last ones seen. */
    void onStateChanged() {
        // The checksum is read outside the lock and only compared and stored inside it, so when
        // two calls race with the same new checksum only one fetch starts, because the second
        // finds it already stored. sync is called outside the lock.
        long checksum = stateHolder.checksum();
        synchronized (this) {
            if (checksum == lastStateChecksum) {
                return;
            }
            lastStateChecksum = checksum;
        }
        sync();
    }

    /** The server address: the configured environment, else the debug setting. */
    String getServerUrl() {
        // With no properties the configured lookup is skipped; if the debug setting is also null,
        // fetch has nothing to call.
        String url = properties == null ? null : ApptimizeInstance.getServerUrl(properties);
        return url != null ? url : DebugFlags.serverUrl;
    }

    void fetch() {
        String serverUrl = getServerUrl();
        // With no address no request is made and no callback runs, so the manager keeps its
        // current data.
        if (serverUrl == null) {
            Logger.debug(TAG, "no server to fetch metadata from");
            return;
        }
        // The answer arrives on MetadataCallback, which forwards only successful answers to
        // onMetadata.
        configFetcher.fetchJson(serverUrl + METADATA_PATH, null, new MetadataCallback(this));
    }

    /** Applies fetched metadata: its version decides whether it replaces the stored one. */
    void onMetadata(JSONObject json, HttpURLConnection connection) {
        if (json == null) {
            Logger.warn(TAG, "metadata answer is not JSON");
            return;
        }
        ExperimentDataStore data;
        try {
            // When parsing fails the error is both logged and reported, and the manager is left
            // untouched.
            data = ExperimentDataStore.fromJson(json, environment);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot read metadata", e);
            environment.getErrorReporter().logError(EventType.JSON_ERROR, e);
            return;
        }
        manager.recordExperiment(data, null, null);
    }

    /**
     * Defers fetch to the executor thread; it holds the listener and does nothing else.
     */
    static final class FetchTask implements Runnable {
        final StateListener owner;

        FetchTask(StateListener owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.fetch();
        }
    }

    /** What the metadata request answered. */
    static final class MetadataCallback implements UploadCallback<JSONObject> {
        final StateListener owner;

        MetadataCallback(StateListener owner) {
            this.owner = owner;
        }

        /**
         * Start, completion, offline and not-modified answers change no data; only onSuccess can
         * lead to new metadata.
         */
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(JSONObject data, HttpURLConnection connection) {
            owner.onMetadata(data, connection);
        }

        @Override
        public void onFailure() {
            Logger.warn(TAG, "metadata fetch failed");
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onOffline() {
            Logger.debug(TAG, "offline: metadata not fetched");
        }

        @Override
        public void onNotModified() {
            Logger.debug(TAG, "metadata not modified");
        }
    }
}
