/*
 * Implements every EventFilter overload. The ConfigEvent overload forwards to the abstract
 * onEvent, and all others return true so visiting carries on past those nodes. Subclasses only
 * write onEvent, and returning false from it is the only way this filter stops a visit.
 */
package com.apptimize;

/**
 * A visitor that only cares about config events: every other node is accepted as it is, and
 * each ConfigEvent goes to {@link #onEvent(ConfigEvent)}.
 */
abstract class EventListenerBase implements EventFilter {

    EventListenerBase() {
    }

    /** Handles one config event; returns whether visiting goes on. */
    public abstract boolean onEvent(ConfigEvent event);

    @Override
    public boolean accepts(ConfigEvent event) {
        return onEvent(event);
    }

    @Override
    public boolean accepts(ChangeEvent event) {
        return true;
    }

    @Override
    public boolean accepts(SessionEvent event) {
        return true;
    }

    @Override
    public boolean accepts(ErrorEvent event) {
        return true;
    }

    @Override
    public boolean accepts(UpdateEvent event) {
        return true;
    }

    @Override
    public boolean accepts(TrackEvent event) {
        return true;
    }

    @Override
    public boolean accepts(ViewEvent event) {
        return true;
    }

    @Override
    public boolean accepts(StartEvent event) {
        return true;
    }
}
