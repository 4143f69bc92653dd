/*
 * Event entry of type 20 carrying a set of ids taken from the builder's filterIds and written as a
 * JSON array under "ids".
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

/** Built event entry that carries a set of ids. */
class QueryRequest extends DebugFlags {
    static final int TYPE = 20;

    final Set<Long> ids;

    QueryRequest(QueryBuilder<?> builder) {
        super(builder);
        Set<Long> filterIds = builder.filterIds;
        // A null set becomes empty; otherwise the builder's set is wrapped read-only but not
        // copied, so later changes to it still show through.
        this.ids = filterIds == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(filterIds);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("ids", new JSONArray(ids));
    }
}
