/*
 * Reads the entry journal of a store through a copy taken when the reader is created, so writes
 * made to the store later are not seen. Every read first checks that close() has not run; commit()
 * changes nothing and only makes that same check.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Read transaction on the entry journal of a {@link Context2}. */
class BaseListener {
    private final List<JSONObject> snapshot;
    private boolean closed;

    BaseListener(Context2.Store store) {
        // Taking the copy here fixes the view for the whole life of this reader.
        this.snapshot = new ArrayList<>(store.load());
    }

    /** The newest entry, or null when the journal is empty. */
    JSONObject readLast() throws JSONException {
        checkOpen();
        return snapshot.isEmpty() ? null : snapshot.get(snapshot.size() - 1);
    }

    List<JSONObject> readAll() {
        checkOpen();
        // Returns another copy, so callers can change the list without affecting this reader.
        return new ArrayList<>(snapshot);
    }

    int count() {
        checkOpen();
        return snapshot.size();
    }

    /** Ends the read; nothing was changed. */
    void commit() {
        checkOpen();
    }

    void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("reader closed");
        }
    }
}
