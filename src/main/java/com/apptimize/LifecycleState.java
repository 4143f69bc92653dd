/*
 * Three states: inactive, a pending inactive state, and active.
 */
package com.apptimize;

/** Foreground state of the app as {@link ActivityLifecycleTracker} sees it. */
enum LifecycleState {
    INACTIVE,
    PENDING_INACTIVE,
    ACTIVE
}
