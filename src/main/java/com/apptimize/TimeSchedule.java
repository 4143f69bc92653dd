/*
 * Wraps a list of time ranges; a null list becomes an empty one, so getTimeRanges never returns
 * null. A given list is stored by reference.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * The time windows in which a {@link ConfigEvent} node applies.
 */
class TimeSchedule {
    private final List<TimeRange> timeRanges;

    TimeSchedule(List<TimeRange> timeRanges) {
        this.timeRanges = timeRanges == null ? Collections.<TimeRange>emptyList() : timeRanges;
    }

    List<TimeRange> getTimeRanges() {
        return timeRanges;
    }
}
