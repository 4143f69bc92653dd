package com.apptimize;


import java.lang.reflect.Method;

/** Hook listener: a fragment was started. */
class FragmentStartedHook extends Listener {
    final ActivityLifecycleTracker2 tracker;

    FragmentStartedHook(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        ActivityLifecycleTracker2.forwardFragmentStarted(tracker, receiver);
    }
}
