/*
 * Log entry of type 7 recording removed ids and their session. A Builder gathers the values, and
 * build copies them into the entry, which writes them out as an ids array and removedSession.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Entry recording that the given ids were removed within a session. */
class RemoveEvent extends DebugFlags {
    static final int TYPE = 7;

    final Set<Long> sequences;
    final String session;

    RemoveEvent(Builder builder) {
        super(builder);
        // The set is copied, so changing the builder's set after build leaves the entry alone; a
        // null set becomes empty and is written as [].
        this.sequences = builder.sequences == null
                ? Collections.<Long>emptySet() : new HashSet<>(builder.sequences);
        this.session = builder.session;
    }

    static Builder builder() {
        return new Builder();
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        // The ids come out in HashSet order, not in insertion order.
        json.put("ids", new JSONArray(sequences));
        // JSONObject.NULL keeps the key with an explicit null, whereas put with a plain null would
        // drop the key.
        json.put("removedSession", session == null ? JSONObject.NULL : session);
    }

    /** Builds a {@link RemoveEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, RemoveEvent> {
        Set<Long> sequences;
        String session;

        Builder setSequences(Set<Long> sequences) {
            this.sequences = sequences;
            return this;
        }

        Builder setSession(String session) {
            this.session = session;
            return this;
        }

        @Override
        public RemoveEvent build() {
            return new RemoveEvent(this);
        }
    }
}
