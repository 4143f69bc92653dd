package com.apptimize;

/** An override carrying one experiment's info from a grouped metric. */
class InfoOverride extends TrackEvent {
    private final ExperimentInfo info;

    InfoOverride(ExperimentInfo info, EventSource source, EventScope scope) {
        super(source, scope);
        this.info = info;
    }

    ExperimentInfo getInfo() {
        return info;
    }
}
