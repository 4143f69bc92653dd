/*
 * Carries an acknowledgement entry of type 6 that names a batch type and the set of sequence ids
 * it covers. Builder collects the values, the constructor takes its own copy of them, and
 * writeFields writes them as "batchType" and "ids".
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Entry acknowledging a processed batch (its type or revision) and the ids it covered. */
class AckEvent extends DebugFlags {
    static final int TYPE = 6;

    final int batchType;
    final Set<Long> sequences;

    AckEvent(Builder builder) {
        super(builder);
        this.batchType = builder.batchType;
        // The ids go into a new HashSet, so later changes to the builder's set do not reach this
        // entry. With no ids set, the entry holds an empty set that cannot be changed.
        this.sequences = builder.sequences == null
                ? Collections.<Long>emptySet() : new HashSet<>(builder.sequences);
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
        json.put("batchType", batchType);
        // The JSON array follows the HashSet's iteration order, not the order in which the ids
        // were added.
        json.put("ids", new JSONArray(sequences));
    }

    /** Builds a {@link AckEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, AckEvent> {
        /**
         * This stays 0 when setBatchType is never called.
         */
        int batchType;
        Set<Long> sequences;

        Builder setBatchType(int batchType) {
            this.batchType = batchType;
            return this;
        }

        Builder setSequences(Set<Long> sequences) {
            this.sequences = sequences;
            return this;
        }

        @Override
        public AckEvent build() {
            // Each build() copies the current builder state, so one builder can produce several
            // independent entries.
            return new AckEvent(this);
        }
    }
}
