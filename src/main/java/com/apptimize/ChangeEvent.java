/*
 * Abstract config that also serves as the root node that filters visit. Accepting a filter means
 * handing this node to the filter's accepts method.
 */
package com.apptimize;

/**
 * A config (a {@link DataSource}) that is also the root node of a config tree: filters
 * visit it, and {@link #apply(EventFilter)} runs a filter over it.
 */
abstract class ChangeEvent extends DataSource implements ViewFilter {
    @Override
    public boolean matches(EventFilter eventFilter) {
        return eventFilter.accepts(this);
    }

    /** Runs the filter over this config tree. */
    boolean apply(EventFilter eventFilter) {
        // apply only delegates to matches, so its result is whatever the filter's accepts returns
        // for this root.
        return matches(eventFilter);
    }
}
