package com.apptimize;

public class NoOpVisitor
        implements EventFilter {
    @Override
    public boolean accepts(ChangeEvent paramChangeEvent) {
        return false;
    }

    @Override
    public boolean accepts(SessionEvent paramSessionEvent) {
        return false;
    }

    @Override
    public boolean accepts(ErrorEvent paramErrorEvent) {
        return false;
    }

    @Override
    public boolean accepts(ConfigEvent paramConfigEvent) {
        return false;
    }

    @Override
    public boolean accepts(UpdateEvent paramUpdateEvent) {
        return false;
    }

    @Override
    public boolean accepts(TrackEvent paramTrackEvent) {
        return false;
    }

    @Override
    public boolean accepts(ViewEvent paramViewEvent) {
        return false;
    }

    @Override
    public boolean accepts(StartEvent paramStartEvent) {
        return false;
    }
}
