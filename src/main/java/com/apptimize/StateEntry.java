package com.apptimize;

import java.util.Collections;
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
        return !path.isEmpty() && path.get(0).equals(step);
    }

    /** This change with its first path step consumed. */
    StateEntry advance() {
        return new StateEntry(path.subList(1, path.size()), value, type, properties);
    }
}
