/*
 * Caches one ExperimentState lazily: the first load reads and parses the stored string under its
 * key, and save replaces the cached value and writes it back at once. Every method is synchronized
 * on the store, so reads, writes and refreshes never interleave. The preview flag only selects the
 * key, so the live and preview states are kept side by side without touching each other.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one {@link ExperimentState} (the live one, or the editor-preview one) in memory and in
 * the store's preferences.
 */
class StateStore {
    static final String TAG = StateStore.class.getSimpleName();
    static final String KEY_LIVE = "state";
    private static final String KEY_PREVIEW = "previewState";

    private final Context2 storage;
    private final Environment environment;
    private final String key;
    private ExperimentState state;
    /**
     * Set by the first refresh or save; until then load reads from storage.
     */
    private boolean loaded;

    StateStore(Context2 storage, Environment environment, boolean preview) {
        this.storage = storage;
        this.environment = environment;
        this.key = preview ? KEY_PREVIEW : KEY_LIVE;
    }

    synchronized ExperimentState load() {
        if (!loaded) {
            // Only the first call reads storage; later calls return the cached state, even when it
            // is null because nothing was stored.
            refresh();
        }
        return state;
    }

    synchronized ExperimentState getState() {
        return load();
    }

    /** Keeps the state and writes it. */
    synchronized void save(ExperimentState newState) {
        state = newState;
        loaded = true;
        persist();
    }

    synchronized void setState(ExperimentState newState) {
        save(newState);
    }

    /** Reads the state back from storage (dropping what was not written). */
    synchronized void refresh() {
        loaded = true;
        // The state is cleared before reading, so a missing or unreadable value leaves null rather
        // than the previous state.
        state = null;
        String stored = storage.getStoredData().getString(key, null);
        if (stored == null) {
            return;
        }
        try {
            state = ExperimentState.fromJson(new JSONObject(stored), environment);
        } catch (JSONException e) {
            Logger.warn(TAG, "Dropping unreadable state", e);
            environment.getDiagnostics().logError(EventType.PERSISTENCE, e);
        }
    }

    /** Writes the state held in memory (or removes the stored one when there is none). */
    synchronized void persist() {
        if (state == null) {
            // A null state removes the key, so the next refresh finds nothing and yields null.
            storage.getStoredData().edit().remove(key).apply();
            return;
        }
        try {
            storage.getStoredData().edit().putString(key, state.toJson().toString()).apply();
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot write state", e);
            environment.getDiagnostics().logError(EventType.PERSISTENCE, e);
        }
    }
}
