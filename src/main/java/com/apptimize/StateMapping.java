/*
 * Maps each LifecycleState ordinal to a small case number, filled once in the static block: ACTIVE
 * 1, PENDING_INACTIVE 2, INACTIVE 3, and 0 for any other constant.
 */
package com.apptimize;

/** Switch map over {@link LifecycleState} used by {@link ActivityLifecycleTracker}. */
final class StateMapping {
    static final int[] ordinals = new int[LifecycleState.values().length];

    static {
        ordinals[LifecycleState.ACTIVE.ordinal()] = 1;
        ordinals[LifecycleState.PENDING_INACTIVE.ordinal()] = 2;
        ordinals[LifecycleState.INACTIVE.ordinal()] = 3;
    }

    private StateMapping() {
    }
}
