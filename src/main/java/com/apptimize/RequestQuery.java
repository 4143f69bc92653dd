/*
 * Log entry of type 21 for a named event. It is built from a RequestBuilder and written as the
 * event name, an optional category and an attributes object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/** Built event entry for a named event with its category and attributes. */
class RequestQuery extends DebugFlags {
    static final int TYPE = 21;

    final String name;
    final EventType payload;
    final Map<String, Object> headers;

    RequestQuery(RequestBuilder<?> builder) {
        super(builder);
        this.name = builder.name;
        this.payload = builder.payload;
        Map<String, Object> attributes = builder.headers;
        // unmodifiableMap is a read-only view over the builder's map, not a copy, so later changes
        // to that map still show up here.
        this.headers = attributes == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(attributes);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("event", name);
        if (payload != null) {
            // The category key is left out when no EventType was set, while attributes are always
            // written, as {} when there are none.
            json.put("category", payload.getName());
        }
        json.put("attributes", new JSONObject(headers));
    }
}
