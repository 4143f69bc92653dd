/*
 * Holds a private copy of its named integers and takes EventFilter visitors by double dispatch:
 * matches calls the filter's accepts overload for this type and returns its answer.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A config-tree node carrying named integer values (read by keyed filters) over its subtree. */
class ErrorEvent implements ViewFilter {
    private final Map<String, Integer> values;
    private final List<ViewFilter> children;

    ErrorEvent(Map<String, Integer> values, List<ViewFilter> children) {
        // The map is copied, so later changes by the caller are not seen, but the children list is
        // kept as passed; a null for either becomes an empty immutable collection.
        this.values = values == null ? Collections.<String, Integer>emptyMap() : new HashMap<>(values);
        this.children = children == null ? Collections.<ViewFilter>emptyList() : children;
    }

    /** The value stored under the key, or null. */
    Integer getInteger(String key) {
        return values.get(key);
    }

    @Override
    public boolean matches(EventFilter eventFilter) {
        return eventFilter.accepts(this);
    }

    @Override
    public List<ViewFilter> getChildren() {
        return children;
    }
}
