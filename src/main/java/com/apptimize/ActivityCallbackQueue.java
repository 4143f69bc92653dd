/*
 * Holds the foreground activity of a UiThreadRunner together with a queue of callbacks for it.
 * Callbacks are handed out only to the activity that is current at the moment poll is called.
 * Every method locks on this queue, so the activity and the queue change together.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;

/**
 * Holds the current foreground activity of a {@link UiThreadRunner} and the callbacks
 * waiting to run on it.
 */
class ActivityCallbackQueue {
    final UiThreadRunner owner;
    private Activity activity;
    private final LinkedList<ActivityCallback> pending = new LinkedList<ActivityCallback>();

    ActivityCallbackQueue(UiThreadRunner owner) {
        this.owner = owner;
    }

    synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    synchronized void clearActivity(Activity activity) {
        // The activity is cleared only when it is the same instance, so a late clear from an older
        // activity cannot wipe a newer one.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    synchronized Activity getActivity() {
        return activity;
    }

    synchronized void add(ActivityCallback callback) {
        pending.add(callback);
    }

    /**
     * Takes the next callback, if the given activity is still the current one.
     */
    synchronized ActivityCallback poll(Activity activity) {
        // A stale or null activity gets nothing, and the callbacks stay queued for the activity
        // that is current later, not dropped.
        if (activity == null || this.activity != activity) {
            return null;
        }
        return pending.poll();
    }

    /**
     * This empties the queue only. The current activity is left as it is.
     */
    synchronized void clear() {
        pending.clear();
    }
}
