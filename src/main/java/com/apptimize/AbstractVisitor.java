package com.apptimize;

public abstract class AbstractVisitor
        implements EventFilter {
    @Override
    public boolean accepts(ChangeEvent paramChangeEvent) {
        return accept(paramChangeEvent);
    }

    @Override
    public boolean accepts(SessionEvent paramSessionEvent) {
        return accept(paramSessionEvent);
    }

    @Override
    public boolean accepts(ErrorEvent paramErrorEvent) {
        return accept(paramErrorEvent);
    }

    @Override
    public boolean accepts(ConfigEvent paramConfigEvent) {
        return accept(paramConfigEvent);
    }

    @Override
    public boolean accepts(UpdateEvent paramUpdateEvent) {
        return accept(paramUpdateEvent);
    }

    @Override
    public boolean accepts(TrackEvent paramTrackEvent) {
        return accept(paramTrackEvent);
    }

    @Override
    public boolean accepts(ViewEvent paramViewEvent) {
        return accept(paramViewEvent);
    }

    @Override
    public boolean accepts(StartEvent paramStartEvent) {
        return accept(paramStartEvent);
    }

    public abstract boolean accept(ViewFilter paramViewFilter);
}
