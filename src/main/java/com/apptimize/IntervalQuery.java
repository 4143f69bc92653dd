/*
 * An entry of type 13 that copies a lower and an upper millisecond bound from its builder and
 * writes them as "min" and "max" in its JSON fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Entry recording a span of wall-clock time (e.g. after the clock moved back). */
class IntervalQuery extends DebugFlags {
    static final int TYPE = 13;

    final long minMillis;
    final long maxMillis;

    /**
     * The builder is read only here; the bounds are final longs, so later changes to the builder
     * do not reach this entry.
     */
    IntervalQuery(IntervalBuilder<?> builder) {
        super(builder);
        this.minMillis = IntervalBuilder.minMillisOf(builder);
        this.maxMillis = IntervalBuilder.maxMillisOf(builder);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("min", minMillis);
        json.put("max", maxMillis);
    }
}
