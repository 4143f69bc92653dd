/*
 * A track event whose constructor hands the source and scope to the base class.
 */
package com.apptimize;

/** An override carrying one experiment's info from a grouped metric. */
class InfoOverride extends TrackEvent {
    InfoOverride(ExperimentInfo info, EventSource source, EventScope scope) {
        super(source, scope);
    }
}
