/*
 * Base of stored metrics, kept as JSON with a type tag, an id and a numeric value plus the
 * subtype's own fields. toJson writes the common keys and then calls writeFields. fromJson reads
 * the tag and dispatches to the IntegerEvent, DoubleEvent or GroupedEvent readers, or rebuilds
 * LabelValueEvent and LabeledEvent by comparing the tag with a throwaway instance's getEventType.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored metric: its id (the time it was recorded), a numeric value, and the
 * fields its subtype writes. {@link #toJson()} and {@link #fromJson(JSONObject)}
 * round-trip every subtype through its event type.
 */
abstract class MetricEvent {
    static boolean breakLoops;

    static final String KEY_TYPE = "type";
    static final String KEY_ID = "id";
    static final String KEY_VALUE = "value";

    private final long id;
    private final double value;

    MetricEvent(long id, double value) {
        this.id = id;
        this.value = value;
    }

    long getId() {
        return id;
    }

    /** The name of the subtype in the stored form. */
    protected abstract String getEventType();

    /** Writes the subtype's own fields. */
    protected abstract void writeFields(JSONObject json) throws JSONException;

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The common keys are written first, so a subtype that writes the same key in writeFields
        // overwrites them.
        json.put(KEY_TYPE, getEventType());
        json.put(KEY_ID, id);
        json.put(KEY_VALUE, value);
        writeFields(json);
        return json;
    }

    static MetricEvent fromJson(JSONObject json) throws JSONException {
        // getString and getLong throw JSONException when the type or id is missing; the value is
        // optional and defaults to 0.
        String type = json.getString(KEY_TYPE);
        long id = json.getLong(KEY_ID);
        double value = json.optDouble(KEY_VALUE, 0);
        if (IntegerEvent.TYPE.equals(type)) {
            return IntegerEvent.read(id, value, json);
        }
        if (DoubleEvent.TYPE.equals(type)) {
            return DoubleEvent.read(id, value, json);
        }
        if (GroupedEvent.TYPE.equals(type)) {
            return GroupedEvent.read(id, value, json);
        }
        // The tags of the two labelled types are learned from sample instances built with id 0,
        // value 0 and an empty label.
        MetricEvent labelValue = new LabelValueEvent(0, 0, "");
        if (labelValue.getEventType().equals(type)) {
            return new LabelValueEvent(id, value, readLabel(labelValue, json));
        }
        MetricEvent labeled = new LabeledEvent(0, 0, "");
        if (labeled.getEventType().equals(type)) {
            return new LabeledEvent(id, value, readLabel(labeled, json));
        }
        // A tag that none of the five types matches fails the whole read.
        throw new JSONException("Unknown metric type " + type);
    }

    // A labelled event writes one field; its key is the one a sample instance writes.
    private static String readLabel(MetricEvent sample, JSONObject json) throws JSONException {
        // The sample writes its fields into an empty object, and the first key it wrote becomes
        // the label key; e.g. a sample writing {"label": ""} makes the label come from json's
        // "label". No key written gives null, and so does an absent or JSON-null value.
        JSONObject fields = new JSONObject();
        sample.writeFields(fields);
        Iterator<String> keys = fields.keys();
        if (!keys.hasNext()) {
            return null;
        }
        String key = keys.next();
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
