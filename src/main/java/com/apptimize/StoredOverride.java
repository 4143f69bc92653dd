/*
 * Immutable record parsed from JSON by fromJson; the constructor stores the references it is
 * given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persisted override record: the metric that holds the value, the name it is
 * bound to, and the extra data kept with it.
 */
class StoredOverride {
    private static final String KEY_NAME = "name";
    private static final String KEY_METRIC = "metric";
    private static final String KEY_DATA = "data";

    final MetricEvent metric;
    final String name;
    final JSONObject data;

    StoredOverride(MetricEvent metric, String name, JSONObject data) {
        this.metric = metric;
        this.name = name;
        this.data = data;
    }

    static StoredOverride fromJson(JSONObject json) throws JSONException {
        // The metric and the name are required, since getJSONObject and getString throw
        // JSONException when they are missing and fail the whole record; data is optional and may
        // be null.
        return new StoredOverride(
                MetricEvent.fromJson(json.getJSONObject(KEY_METRIC)),
                json.getString(KEY_NAME),
                json.optJSONObject(KEY_DATA));
    }
}
