package com.apptimize;

/** Marker argument of the {@link ApptimizeAction} constructor that subclasses call. */
final class ActionAccessMarker {
    private ActionAccessMarker() {
    }
}
