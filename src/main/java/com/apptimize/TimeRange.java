/*
 * Immutable pair of instants; the constructor does not compare start with end.
 */
package com.apptimize;

/**
 * A schedule window: from start (inclusive) to end (exclusive).
 */
class TimeRange {
    private final long start;
    private final long end;

    TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }
}
