package com.apptimize;

import android.app.Activity;

/**
 * Feeds the activity callbacks of {@link ActivityLifecycleMonitor} into the dispatchers of
 * {@link ActivityLifecycleTracker2}, for when no method hook is installed.
 */
class TrackerForwarder implements ActivityEventListener {
    final ActivityLifecycleTracker2 tracker;

    TrackerForwarder(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        tracker.dispatchCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleTracker2.forwardStarted(tracker, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.dispatchResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleTracker2.forwardPaused(tracker, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleTracker2.forwardStopped(tracker, activity);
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
