/*
 * Config-tree node that cannot be changed after construction. The constructor copies the given
 * tracked values into an unmodifiable list, so later changes to the caller's list do not reach it,
 * and turns a null list into an empty one. A visit passes the node to the filter's UpdateEvent
 * overload, and getChildren exposes its tracked values as the children the walk descends into.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a config tree for one experiment variant: the experiment's id and name, the
 * variant's id and name, when it was set, and the tracked values (its children) that apply
 * while the variant runs. Filters visit it through {@link EventFilter#accepts(UpdateEvent)}.
 */
class UpdateEvent implements ViewFilter {
    private final long id;
    /**
     * Null when the node has no variant; ValueFilter treats such a node as one that sets plain
     * values, and TrackedEvent's key then ends in "null".
     */
    private final Long variantId;
    private final String name;
    private final String variantName;
    private final List<TrackEvent> events;
    private final Long timestamp;

    UpdateEvent(EventSource source, EventScope scope, long id, Long variantId, String name, String variantName, List<TrackEvent> events, Long timestamp) {
        this.id = id;
        this.variantId = variantId;
        this.name = name;
        this.variantName = variantName;
        this.events = events != null ? Collections.unmodifiableList(new ArrayList<>(events)) : Collections.<TrackEvent>emptyList();
        this.timestamp = timestamp;
    }

    /** The experiment's id. */
    long getId() {
        return id;
    }

    Long getVariantId() {
        return variantId;
    }

    /** The experiment's name. */
    String getName() {
        return name;
    }

    String getVariantName() {
        return variantName;
    }

    List<TrackEvent> getEvents() {
        return events;
    }

    /** When the variant was set, in milliseconds, or null when unknown. */
    Long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean matches(EventFilter eventFilter) {
        return eventFilter.accepts(this);
    }

    @Override
    public List<ViewFilter> getChildren() {
        // Returns a new list on each call, so a caller can change it without touching events.
        return new ArrayList<ViewFilter>(events);
    }
}
