package com.apptimize;

/**
 * Marker type of the package-private constructors that outer classes call.
 */
class AccessMarker {
    private AccessMarker() {
    }
}
