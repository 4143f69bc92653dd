/*
 * Write transaction on the Store journal. The constructor copies the loaded entries into a private
 * pending list. onExperiments appends serialised entries, onEvents removes uploaded entries by
 * sequence number, and commit saves the whole pending list through Store.save. Nothing reaches the
 * store before commit, and after close every method except close throws.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Write transaction on the entry journal of a {@link Context2}; changes land on commit. */
class DataListener {
    static final String TAG = DataListener.class.getSimpleName();

    final Context2.Store store;
    private final List<JSONObject> pending;
    private boolean closed;

    DataListener(Context2.Store store) {
        this.store = store;
        // A copy, so edits stay private until commit even though load returns the Store's live
        // cache.
        this.pending = new ArrayList<>(store.load());
    }

    /** Appends the built entries. */
    void onExperiments(List<BatchEntry> entries) {
        checkOpen();
        for (BatchEntry entry : entries) {
            try {
                // An entry that fails to serialise is logged and skipped, and the rest are still
                // appended.
                pending.add(entry.toJson());
            } catch (JSONException e) {
                Logger.error(TAG, "Could not serialise entry", e);
            }
        }
    }

    /** Removes the given (uploaded) entries, matched by sequence number. */
    void onEvents(List<JSONObject> uploaded) {
        checkOpen();
        Set<Long> sequences = new HashSet<>();
        for (JSONObject entry : uploaded) {
            try {
                // Uploaded entries without a readable seq are only logged, so they never match
                // anything and remove nothing.
                sequences.add(DebugFlags.readSequence(entry));
            } catch (JSONException e) {
                Logger.warn(TAG, "Entry without sequence", e);
            }
        }
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject entry : pending) {
            // Pending entries without a seq key are always kept. For example, uploaded seqs {3,5}
            // against pending seqs 3, 4 and 5 leave only 4.
            Long sequence = entry.has(DebugFlags.KEY_SEQUENCE) ? entry.optLong(DebugFlags.KEY_SEQUENCE) : null;
            if (sequence == null || !sequences.contains(sequence)) {
                kept.add(entry);
            }
        }
        pending.clear();
        pending.addAll(kept);
    }

    int count() {
        checkOpen();
        return pending.size();
    }

    void commit() {
        checkOpen();
        // The writer stays open after commit, so more changes can be made and committed again.
        store.save(pending);
    }

    /** Ends the transaction; uncommitted changes are dropped. */
    void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("writer closed");
        }
    }
}
