package com.apptimize;


import java.lang.reflect.Method;

/** Hook listener: a fragment was destroyed. */
class FragmentDestroyedHook extends Listener {
    final ActivityLifecycleTracker2 tracker;

    FragmentDestroyedHook(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        ActivityLifecycleTracker2.forwardFragmentDestroyed(tracker, receiver);
    }
}
