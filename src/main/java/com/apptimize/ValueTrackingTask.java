/*
 * A ManagerTask that records one number in one of two ways. When applied to an ApptimizeInstance,
 * it sends the name and value to trackMetricValue if metric is true, and to trackEventValue
 * otherwise.
 */
package com.apptimize;

/** Tracks a value reached by the user, or adds it to a running total (a metric). */
final class ValueTrackingTask extends ManagerTask {
    final String name;
    final double value;
    final boolean metric;

    ValueTrackingTask(String name, double value, boolean metric) {
        // The task name given to ManagerTask is chosen by the same flag that apply tests, so it
        // always names the call that apply makes.
        super(metric ? "trackMetricValue" : "trackEventValue");
        this.name = name;
        this.value = value;
        this.metric = metric;
    }

    @Override
    void apply(ApptimizeInstance manager) {
        if (metric) {
            manager.trackMetricValue(name, value);
        } else {
            manager.trackEventValue(name, value);
        }
    }
}
