/*
 * Forwards activity lifecycle callbacks to an ActivityTracker. Creation goes to onCreated, while
 * pause and destroy both pause and then refresh the activity, and resume only refreshes it. Stop
 * removes the activity from the tracker's shared activities set while holding the tracker's lock,
 * and notifies the tracker when the set becomes empty. Start and save-state events do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityEventListener {

    final ActivityTracker outer;

    ActivityLifecycleForwarder(ActivityTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        outer.pause(activity);
        outer.refresh(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.outer.onCreated(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        outer.refresh(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy reuses the pause path, so a destroyed activity is paused and refreshed exactly
        // as on pause.
        this.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean postMessage = false;
        synchronized (outer) {
            // If a stop arrives for an activity that is not in the set, the method returns without
            // notifying. Only the removal that leaves the set empty leads to onLastStopped.
            if (outer.activities.contains(activity)) {
                outer.activities.remove(activity);
                if (outer.activities.isEmpty()) {
                    postMessage = true;
                }
            } else {
                return;
            }
        }
        // The notification runs after the synchronized block, so the tracker's lock is not held
        // while onLastStopped runs; it receives the negation of isActive.
        if (postMessage) {
            this.outer.onLastStopped(!this.outer.isActive());
        }
    }
}
