/*
 * Per-config-node state in a StateStack that starts as true. convert yields false when the
 * enclosing state is already false and true when the node has no time ranges. Otherwise it yields
 * true only if the current wall-clock time falls inside one of the node's ranges.
 */
package com.apptimize;

import java.util.List;

/**
 * Whether the walk is inside the time windows of the enclosing config nodes (a config node
 * without windows always applies).
 */
class PipelineFilter extends StateStack<ConfigEvent, Boolean> {
    static final String TAG = PipelineFilter.class.getSimpleName();

    FilteringVisitor pipeline;

    PipelineFilter() {
        super(ConfigEvent.class, true);
    }

    @Override
    protected Boolean convert(ConfigEvent node) {
        if (!current()) {
            return false;
        }
        List<TimeRange> ranges = node.getSchedule().getTimeRanges();
        if (ranges.isEmpty()) {
            return true;
        }
        long now = System.currentTimeMillis();
        for (TimeRange range : ranges) {
            // Start is inclusive and end exclusive: with a range of 1000 to 2000, now = 1000
            // passes and now = 2000 does not.
            if (now >= range.getStart() && now < range.getEnd()) {
                return true;
            }
        }
        // The log line needs pipeline for its app key, so it is skipped while no pipeline is set.
        if (pipeline != null) {
            Logger.verbose(TAG, "Config outside its time windows for " + pipeline.appKey);
        }
        return false;
    }
}
