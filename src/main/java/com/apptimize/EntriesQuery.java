/*
 * A DebugFlags entry of type 15 that snapshots the builder's element records and writes them under
 * "entries".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Entry carrying a list of element records. */
class EntriesQuery extends DebugFlags {
    static final int TYPE = 15;

    final List<EventRecord> entries;

    @SuppressWarnings("unchecked")
    EntriesQuery(ListBuilderBase<?> builder) {
        super(builder);
        // The builder's list is copied and then wrapped read-only, so later changes to the builder
        // never reach this entry; a null list becomes an empty one.
        List<EventRecord> list = builder.entries;
        this.entries = list == null ? Collections.<EventRecord>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(list));
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("entries", EventRecord.toJson(entries));
    }
}
