/*
 * Condition data source that turns the stored events of a RequestParams into a list of property
 * maps for MATCHES_SCHEMA. resolve walks each event by the path, or takes the whole event when the
 * path is blank, and collect flattens what it finds. readFrom writes the path into a JSON object,
 * and run only logs.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Condition data source for MATCHES_SCHEMA: the property maps found by a path in each
 * stored event (the events themselves when the path is empty).
 */
class SchemaPathDataSource extends ApptimizeAction {
    static final String TAG = SchemaPathDataSource.class.getSimpleName();

    private final String path;

    SchemaPathDataSource(String path) {
        this.path = path;
    }

    @Override
    public Object resolve(RequestParams params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> event : params.getEvents()) {
            // A blank path such as "  " counts as empty, so the event itself is used.
            Object found = (path == null || path.trim().isEmpty()) ? event : JsonPathDataSource.walk(event, path);
            collect(found, result);
        }
        // Maps appear in event order, and having no events gives an empty list.
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object found, List<Map<String, Object>> out) {
        // A map is taken whole, while a list contributes only its map items, so [{a:1}, 5, {b:2}]
        // adds two maps; anything else, null included, adds nothing.
        if (found instanceof Map) {
            out.add((Map<String, Object>) found);
        } else if (found instanceof List) {
            for (Object item : (List<?>) found) {
                if (item instanceof Map) {
                    out.add((Map<String, Object>) item);
                }
            }
        }
    }

    @Override
    public void readFrom(JSONObject json) {
        try {
            // org.json's put removes the key when the value is null, so a null path leaves no
            // schema-path key.
            json.put(Condition.KEY_SCHEMA_PATH, path);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot write schema path", e);
        }
    }

    @Override
    public void run() {
        Logger.debug(TAG, "no events for schema path " + path);
    }
}
