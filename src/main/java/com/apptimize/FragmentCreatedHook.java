package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hook listener: a fragment was created; its view creation gets hooked too. */
class FragmentCreatedHook extends Listener {
    final ActivityLifecycleTracker2 tracker;

    FragmentCreatedHook(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        ActivityLifecycleTracker2.forwardHookCreateView(tracker, receiver);
        ActivityLifecycleTracker2.forwardFragmentCreated(tracker, receiver);
    }
}
