package com.apptimize;

/** Marker argument of the {@link ActivityLifecycleForwarder} constructor. */
final class TrackerAccess {
    private TrackerAccess() {
    }
}
