package com.apptimize;

/** Marker argument of the {@link ComponentObserver} constructor. */
final class ObserverAccessMarker {
    private ObserverAccessMarker() {
    }
}
