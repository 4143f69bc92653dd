/*
 * A tree node that holds a child list and answers matches by calling the filter back with itself.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Start node of a config tree; filters visit it before its children. */
class StartEvent implements ViewFilter {
    private final List<ViewFilter> children;

    StartEvent(List<ViewFilter> children) {
        // Null becomes a new mutable ArrayList, so getChildren never returns null.
        this.children = children == null ? new ArrayList<ViewFilter>() : children;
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
