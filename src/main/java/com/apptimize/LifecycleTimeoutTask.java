/*
 * A Runnable that, when run, has the tracker notify about the foreground state; when it runs is up
 * to whoever schedules it.
 */
package com.apptimize;

/** Fires when the app stayed without a started activity for the debounce delay. */
class LifecycleTimeoutTask implements Runnable {
    final ActivityLifecycleTracker tracker;

    LifecycleTimeoutTask(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyForeground();
    }
}
