/*
 * Deferred call that passes a map of tracked events keyed by id and a list of summed events to
 * MetricStore.updateState when run; both collections are held by reference, so changes the caller
 * makes before the task runs are seen.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Hands a new metric state to {@link MetricStore#updateState} on the SDK worker thread. */
class MetricStateTask implements Runnable {
    final MetricStore owner;
    final Map<Long, TrackedEvent> logging;
    final List<TrackedEvent> sums;

    MetricStateTask(MetricStore owner, Map<Long, TrackedEvent> logging, List<TrackedEvent> sums) {
        this.owner = owner;
        this.logging = logging;
        this.sums = sums;
    }

    @Override
    public void run() {
        owner.updateState(logging, sums);
    }
}
