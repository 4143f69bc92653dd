/*
 * Event entry of type 8 listing visual-change records and whether they were removed rather than
 * applied, built through its Builder. writeFields emits the records through EventRecord.toJson
 * under "records" and the flag under "removed".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Entry recording the visual-change records applied to (or removed from) the app. */
class RecordsEvent extends DebugFlags {
    static final int TYPE = 8;

    final List<EventRecord> records;
    final boolean removed;

    RecordsEvent(Builder builder) {
        super(builder);
        // The builder's list is copied, so later changes to it are not seen; a null list becomes
        // an empty immutable one.
        this.records = builder.records == null
                ? Collections.<EventRecord>emptyList() : new ArrayList<>(builder.records);
        this.removed = builder.removed;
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
        json.put("records", EventRecord.toJson(records));
        json.put("removed", removed);
    }

    /** Builds a {@link RecordsEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, RecordsEvent> {
        List<EventRecord> records;
        /**
         * Defaults to false, meaning the records were applied.
         */
        boolean removed;

        Builder setRecords(List<EventRecord> records) {
            this.records = records;
            return this;
        }

        /** Marks the records as removed from the app instead of applied. */
        Builder setRemoved(boolean removed) {
            this.removed = removed;
            return this;
        }

        @Override
        public RecordsEvent build() {
            return new RecordsEvent(this);
        }
    }
}
