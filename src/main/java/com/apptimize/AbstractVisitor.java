/*
 * Adapts EventFilter so that subclasses implement a single test: each of the eight accepts
 * overloads hands its event to accept, and the one abstract accept takes a ViewFilter node.
 * OrVisitor builds on this to join two filters.
 */
package com.apptimize;

public abstract class AbstractVisitor
        implements EventFilter {
    @Override
    public boolean accepts(ChangeEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(SessionEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(ErrorEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(ConfigEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(UpdateEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(TrackEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(ViewEvent event) {
        return accept(event);
    }

    @Override
    public boolean accepts(StartEvent event) {
        return accept(event);
    }

    public abstract boolean accept(ViewFilter node);
}
