/*
 * Reads the live-state JSON that a store saved under StateStore.KEY_LIVE and wraps it in a
 * snapshot. Every other part of the snapshot is empty apart from the data source's experiments.
 */
package com.apptimize;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds an {@link ExperimentSnapshot} from a store's stored live state, for data that is
 * not experiment data (a plain config enables no experiment and sets no value).
 */
final class SnapshotLoader {
    static final String TAG = SnapshotLoader.class.getSimpleName();

    private SnapshotLoader() {
    }

    static ExperimentSnapshot load(SharedPreferences storedData, Environment environment) {
        String stored = storedData.getString(StateStore.KEY_LIVE, null);
        // Nothing stored yields null, as does unreadable JSON below, so callers must handle a
        // missing snapshot.
        if (stored == null) {
            return null;
        }
        try {
            ExperimentState state = ExperimentState.fromJson(new JSONObject(stored), environment);
            return new ExperimentSnapshot(state, null, null, null, null, null, state.getDataSource() == null
                    ? null : state.getDataSource().getExperiments());
        } catch (JSONException e) {
            Logger.warn(TAG, "Stored state unreadable", e);
            // Besides the log line, the parse failure is reported to diagnostics under
            // PERSISTENCE.
            environment.getDiagnostics().logError(EventType.PERSISTENCE, e);
            return null;
        }
    }
}
