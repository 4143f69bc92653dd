package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hook listener: an activity was stopped. */
class ActivityStoppedHook extends Listener {
    final ActivityLifecycleTracker2 tracker;

    ActivityStoppedHook(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (receiver instanceof Activity) {
            ActivityLifecycleTracker2.forwardStopped(tracker, (Activity) receiver);
        }
    }
}
