/*
 * A metric event that adds an optional Integer to the id and double value kept by MetricEvent.
 * read builds one from a JSON object and writeFields writes the Integer back under the same key,
 * so what one writes the other reads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A metric holding an integer value. */
class IntegerEvent extends MetricEvent {
    static final String TYPE = "integer";
    private static final String KEY = "integer";

    private final Integer integer;

    IntegerEvent(long id, double value, Integer integer) {
        super(id, value);
        this.integer = integer;
    }

    static IntegerEvent read(long id, double value, JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either one gives a null
        // Integer; getInt throws JSONException when the value cannot be read as an int.
        return new IntegerEvent(id, value, json.isNull(KEY) ? null : json.getInt(KEY));
    }

    Integer getValue() {
        return integer;
    }

    @Override
    protected String getEventType() {
        return TYPE;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put(KEY, integer);
    }
}
