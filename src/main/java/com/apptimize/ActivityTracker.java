/*
 * Tracks which activity is in front from pause and refresh calls, and records every created
 * activity. All state changes lock on the tracker.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the created activities and the one in front; {@link ActivityLifecycleForwarder}
 * feeds it the lifecycle events.
 */
class ActivityTracker {
    static final String TAG = ActivityTracker.class.getSimpleName();

    /**
     * Weak sets, so a tracked activity does not stay in memory only because it is listed here.
     */
    final Collection<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final Set<Activity> pausing = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Activity current;
    private boolean background = true;

    /** Marks the activity as pausing; the next {@link #refresh} takes it out of front. */
    synchronized void pause(Activity activity) {
        pausing.add(activity);
    }

    /** Re-evaluates which activity is in front after the activity paused or resumed. */
    synchronized void refresh(Activity activity) {
        // Example: after pause(A) and then refresh(A) while A is current, current becomes null and
        // isActive() is false. A refresh(B) with no pause mark first makes B current instead.
        if (pausing.remove(activity)) {
            // A paused activity clears current only if it is still current, so an old activity
            // pausing after a newer one came to front changes nothing.
            if (current == activity) {
                current = null;
            }
        } else {
            current = activity;
            background = false;
        }
    }

    synchronized boolean isActive() {
        return current != null;
    }

    synchronized void onCreated(Activity activity) {
        activities.add(activity);
    }

    void onLastStopped(boolean inactive) {
        synchronized (this) {
            background = inactive;
        }
        // The log call runs after the lock is released.
        Logger.verbose(TAG, inactive ? "app in background" : "app still active");
    }
}
