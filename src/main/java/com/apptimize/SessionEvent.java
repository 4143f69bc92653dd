package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A config-tree node grouping the nodes that apply within one session. */
class SessionEvent implements ViewFilter {
    private final List<ViewFilter> children;

    SessionEvent(List<ViewFilter> children) {
        this.children = children == null ? Collections.<ViewFilter>emptyList() : children;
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
