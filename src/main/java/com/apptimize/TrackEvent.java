/*
 * Base for the leaf nodes of a config tree. It keeps a source and a scope, which are never null,
 * and answers a filter's visit by passing itself to the filter's TrackEvent overload; it has no
 * children to descend into.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A leaf of a config tree carrying one tracked value (an override or an
 * experiment binding), with its source and scope. Filters visit it through
 * {@link EventFilter#accepts(TrackEvent)}.
 */
abstract class TrackEvent implements ViewFilter {
    private final EventSource source;
    private final EventScope scope;

    TrackEvent(EventSource source, EventScope scope) {
        // A null source or scope falls back to DEFAULT, so getSource and getScope never return
        // null.
        this.source = source != null ? source : EventSource.DEFAULT;
        this.scope = scope != null ? scope : EventScope.DEFAULT;
    }

    EventSource getSource() {
        return source;
    }

    EventScope getScope() {
        return scope;
    }

    @Override
    public boolean matches(EventFilter eventFilter) {
        return eventFilter.accepts(this);
    }

    @Override
    public List<ViewFilter> getChildren() {
        return Collections.emptyList();
    }
}
