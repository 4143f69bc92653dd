/*
 * A DebugFlags entry of type 19 that takes its duration from the builder once, at construction,
 * and writes it as the "duration" field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Entry recording a measured duration. */
class DurationQuery extends DebugFlags {
    static final int TYPE = 19;

    final long duration;

    DurationQuery(DurationBuilder<?> builder) {
        super(builder);
        this.duration = DurationBuilder.durationOf(builder);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("duration", duration);
    }
}
