/*
 * An immutable holder of an experiment's id, name and variant name, with no behaviour of its own.
 */
package com.apptimize;

/** One line of the test-info list: an enabled experiment with its values. */
class EventSummary {
    final long experimentId;
    final String name;
    final String variantName;

    EventSummary(long experimentId, String name, String variantName) {
        this.experimentId = experimentId;
        this.name = name;
        this.variantName = variantName;
    }
}
