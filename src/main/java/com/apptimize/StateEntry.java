/*
 * Represents one pending view change as an immutable value that is matched one path step at a
 * time: matchesNext tests the head of the path and advance returns a copy without it, sharing
 * value, type and properties. fromJson builds entries from server JSON. A null path or null
 * properties become empty collections, so callers never need a null check.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One experiment change aimed at a view: the selector path still to be matched, the participation
 * value recorded when the view is shown (an experiment id or name), its state type and the
 * property values it sets on the view.
 */
class StateEntry {
    private final List<EventRecord> path;
    private final Object value;
    private final String type;
    private final Map<String, Object> properties;

    StateEntry(List<EventRecord> path, Object value, String type, Map<String, Object> properties) {
        this.path = path == null ? Collections.<EventRecord>emptyList() : path;
        this.value = value;
        this.type = type;
        this.properties = properties == null ? Collections.<String, Object>emptyMap() : properties;
    }

    static final String KEY_PATH = "path";
    static final String KEY_ID = "id";
    static final String KEY_TYPE = "type";
    static final String KEY_PROPERTIES = "properties";

    /**
     * One update of a visual-change record: the selector path from the root view, the experiment
     * id recorded when the view shows, the state type and the property values.
     */
    static StateEntry fromJson(JSONObject json) throws JSONException {
        List<EventRecord> path = new ArrayList<EventRecord>();
        JSONArray steps = json.optJSONArray(KEY_PATH);
        if (steps != null) {
            for (int i = 0; i < steps.length(); i++) {
                // Steps are parsed in order; a non-object element makes getJSONObject throw, so
                // one bad step fails the whole entry instead of being skipped.
                path.add(EventRecord.fromJson(steps.getJSONObject(i)));
            }
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        JSONObject values = json.optJSONObject(KEY_PROPERTIES);
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as org.json returns them (String, Number, Boolean, JSONObject,
                // JSONArray or JSONObject.NULL), without conversion.
                properties.put(key, values.get(key));
            }
        }
        // The id is read only when the key is present; a value that getLong cannot convert throws
        // and fails the whole entry.
        Long id = json.has(KEY_ID) ? Long.valueOf(json.getLong(KEY_ID)) : null;
        return new StateEntry(path, id, json.optString(KEY_TYPE, null), properties);
    }

    Object getValue() {
        return value;
    }

    String getType() {
        return type;
    }

    List<EventRecord> getPath() {
        return path;
    }

    Map<String, Object> getProperties() {
        return properties;
    }

    /** True when the next step of the path is {@code step}. */
    boolean matchesNext(EventRecord step) {
        // An empty path never matches, so a fully advanced entry stops consuming steps.
        return !path.isEmpty() && path.get(0).equals(step);
    }

    /** This change with its first path step consumed. */
    StateEntry advance() {
        // subList is a view over the same list, so advancing copies nothing; a three-step path
        // advanced twice leaves one step. On an empty path subList(1, 0) throws, so callers check
        // matchesNext first.
        return new StateEntry(path.subList(1, path.size()), value, type, properties);
    }
}
