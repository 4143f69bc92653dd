/*
 * Forwards each activity callback to the matching dispatch method of one
 * ComponentLifecycleTracker, passing the same activity once per callback. It keeps no state and
 * does no filtering of its own.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Feeds the activity callbacks of {@link ActivityLifecycleMonitor} into the dispatchers of
 * {@link ComponentLifecycleTracker}, for when no method hook is installed.
 */
class TrackerForwarder implements ActivityEventListener {
    /**
     * Every callback goes to this one tracker, fixed at construction.
     */
    final ComponentLifecycleTracker tracker;

    TrackerForwarder(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        tracker.dispatchCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.dispatchStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.dispatchResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.dispatchPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.dispatchStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
        // the tracker has no listener call for a saved state
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        tracker.dispatchDestroyed(activity);
    }
}
