/*
 * Resolves a condition value by walking a dotted path with bracketed indexes through the keyword
 * values of the request parameters. walk drops a leading $, splits the path on dots, looks each
 * key up in a Map and each [n] in a List, and returns null at the first step that does not fit.
 * readFrom writes the path into the given JSON under Condition.KEY_JSON_PATH, and run only logs a
 * debug line.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Condition data source: a value found by a path ("a.b[2].c", an optional leading "$.")
 * in the targeting values (device configuration, device and user attributes).
 */
class JsonPathDataSource extends ApptimizeAction {
    static final String TAG = JsonPathDataSource.class.getSimpleName();

    private final String path;

    JsonPathDataSource(String path) {
        this.path = path;
    }

    @Override
    public Object resolve(RequestParams params) {
        return walk(params.getKeywordValues(), path);
    }

    /** Follows the path through nested maps and lists; null when a step is missing. */
    static Object walk(Object root, String path) {
        if (path == null) {
            return null;
        }
        String rest = path.trim();
        // Only the $ is removed; the dot after it leaves an empty first step that the loop skips,
        // so "$.a", ".a" and "a" all walk the same way.
        if (rest.startsWith("$")) {
            rest = rest.substring(1);
        }
        Object current = root;
        // Every dot starts a new step, so a key that itself contains a dot cannot be reached.
        for (String step : rest.split("\\.")) {
            if (step.isEmpty()) {
                continue;
            }
            int bracket = step.indexOf('[');
            String key = bracket < 0 ? step : step.substring(0, bracket);
            // A step such as "[0]" has an empty key and indexes the current value directly.
            if (!key.isEmpty()) {
                if (!(current instanceof Map)) {
                    return null;
                }
                current = ((Map<?, ?>) current).get(key);
            }
            // Handles chained indexes: for "b[2][0]" the first pass reads index 2, then the search
            // for the next [ after the closing bracket finds and reads 0.
            while (bracket >= 0) {
                int close = step.indexOf(']', bracket);
                if (close < 0 || !(current instanceof List)) {
                    return null;
                }
                int index;
                try {
                    // The text between the brackets is trimmed, so "[ 1 ]" works, while a
                    // non-number such as "[x]" gives null.
                    index = Integer.parseInt(step.substring(bracket + 1, close).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                List<?> list = (List<?>) current;
                // An index below zero or past the end gives null instead of throwing.
                if (index < 0 || index >= list.size()) {
                    return null;
                }
                current = list.get(index);
                // Text after a ] that is not another [ is ignored; for example, "c[1]x" reads
                // index 1 of c and drops the x.
                bracket = step.indexOf('[', close);
            }
        }
        // An empty path or "$" alone returns the root itself, since every step is empty and
        // skipped.
        return current;
    }

    @Override
    public void readFrom(JSONObject json) {
        try {
            json.put(Condition.KEY_JSON_PATH, path);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot write path", e);
        }
    }

    @Override
    public void run() {
        Logger.debug(TAG, "nothing at path " + path);
    }
}
