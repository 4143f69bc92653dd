package com.apptimize;

/** Reports a checksum re-check that still disagrees, naming the process it ran in. */
class ChecksumCallback {
    final ScheduledFlushTask outer;

    ChecksumCallback(ScheduledFlushTask outer) {
        this.outer = outer;
    }

    void report(String processName) {
        outer.outer.sink.logEvent(EventType.CHECKSUM_MISMATCH, new ProcessInfoMap(this, processName));
    }
}
