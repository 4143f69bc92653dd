/*
 * Forwards only activity starts and stops to the tracker and ignores the other five callbacks.
 * Each forwarded call goes straight through on whatever thread delivers the event.
 */
package com.apptimize;

import android.app.Activity;

/** Feeds activity starts and stops from the hook tracker into {@link ActivityLifecycleTracker}. */
class LifecycleBinding implements ActivityEventListener {
    final ActivityLifecycleTracker tracker;

    LifecycleBinding(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
