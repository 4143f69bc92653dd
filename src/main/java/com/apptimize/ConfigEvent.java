/*
 * Tree node holding an attribute, a time schedule and child nodes. A filter visits it by having
 * the node pass itself to the filter's accepts method.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A node of the experiment data that carries a config attribute and the time windows in which
 * its subtree applies.
 */
class ConfigEvent implements ViewFilter {
    private final String attribute;
    private final TimeSchedule schedule;
    private final List<ViewFilter> children;

    ConfigEvent(String attribute, TimeSchedule schedule, List<ViewFilter> children) {
        this.attribute = attribute;
        // A null schedule becomes new TimeSchedule(null) and null children become an empty list,
        // so both getters never return null.
        this.schedule = schedule == null ? new TimeSchedule(null) : schedule;
        this.children = children == null ? Collections.<ViewFilter>emptyList() : children;
    }

    String getAttribute() {
        return attribute;
    }

    TimeSchedule getSchedule() {
        return schedule;
    }

    @Override
    public boolean matches(EventFilter eventFilter) {
        // Double dispatch: the filter receives this exact type, so it can read the attribute and
        // schedule directly.
        return eventFilter.accepts(this);
    }

    @Override
    public List<ViewFilter> getChildren() {
        return children;
    }
}
