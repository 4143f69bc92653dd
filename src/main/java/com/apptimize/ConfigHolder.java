/*
 * Immutable map of named properties, exposing both presence checks and value lookups.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Name-keyed store of device/configuration properties; the existence
 * operators of {@link Condition} probe it by key.
 */
class ConfigHolder {
    private final Map<String, Object> values;

    ConfigHolder(Map<String, ?> values) {
        // The map is copied and then wrapped read-only, so later changes to the caller's map are
        // not seen. A null map becomes empty.
        this.values = values == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    boolean contains(String key) {
        // containsKey distinguishes a key mapped to null from a missing key, which get() alone
        // cannot do.
        return values.containsKey(key);
    }

    Object get(String key) {
        return values.get(key);
    }

    Map<String, Object> getAttributes() {
        return values;
    }
}
