/*
 * An EventFilter that rejects everything: each of the eight accepts overloads returns false
 * without looking at its event. That makes it a neutral operand when filters are joined, for
 * example as the second filter of an OrVisitor.
 */
package com.apptimize;

public class NoOpVisitor
        implements EventFilter {
    @Override
    public boolean accepts(ChangeEvent event) {
        return false;
    }

    @Override
    public boolean accepts(SessionEvent event) {
        return false;
    }

    @Override
    public boolean accepts(ErrorEvent event) {
        return false;
    }

    @Override
    public boolean accepts(ConfigEvent event) {
        return false;
    }

    @Override
    public boolean accepts(UpdateEvent event) {
        return false;
    }

    @Override
    public boolean accepts(TrackEvent event) {
        return false;
    }

    @Override
    public boolean accepts(ViewEvent event) {
        return false;
    }

    @Override
    public boolean accepts(StartEvent event) {
        return false;
    }
}
