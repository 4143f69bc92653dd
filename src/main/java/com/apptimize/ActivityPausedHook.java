/*
 * Hook listener that passes an Activity receiver to the tracker's dispatchPaused and ignores calls
 * on any other receiver.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hook listener: an activity was paused. */
class ActivityPausedHook extends Listener {
    final ComponentLifecycleTracker tracker;

    ActivityPausedHook(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // Only the receiver's type is checked. The hooked method and its arguments are not used.
        if (receiver instanceof Activity) {
            tracker.dispatchPaused((Activity) receiver);
        }
    }
}
