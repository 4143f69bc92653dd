/*
 * A MetricEvent whose extra payload is one nullable Double, kept in JSON under the key "double":
 * read rebuilds an event from a stored object and writeFields writes the number back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A metric holding a double value. */
class DoubleEvent extends MetricEvent {
    static final String TYPE = "double";
    private static final String KEY = "double";

    private final Double number;

    DoubleEvent(long id, double value, Double number) {
        super(id, value);
        this.number = number;
    }

    static DoubleEvent read(long id, double value, JSONObject json) throws JSONException {
        // isNull is true for a missing key as well as an explicit JSON null, so both give a null
        // number instead of a JSONException from getDouble.
        return new DoubleEvent(id, value, json.isNull(KEY) ? null : json.getDouble(KEY));
    }

    Double getValue() {
        return number;
    }

    @Override
    protected String getEventType() {
        return TYPE;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put(KEY, number);
    }
}
