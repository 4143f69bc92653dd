/*
 * Builds the node's value by reflection and sets its name field when the value is a JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named node of a typed description tree: {@link #convert(String)} builds this node's value
 * of type {@code T} (a JSON object holds the node's name); subclasses add their content.
 */
class DescriptionNode<T> {
    static int flag;
    static int debugMode;

    final String name;
    final Class<T> type;

    DescriptionNode(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    protected T convert(String tag) throws JSONException {
        T value;
        try {
            // Needs an accessible no-argument constructor. If instantiation fails, the error is
            // logged under the caller's tag and null is returned, so callers must handle null.
            value = type.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.error(tag, "Cannot create " + type.getSimpleName(), ex);
            return null;
        }
        if (value instanceof JSONObject) {
            ((JSONObject) value).put("name", name);
        }
        return value;
    }
}
