package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hook listener: a fragment created its view (the call result). */
class FragmentViewCreatedHook extends Listener {
    final ActivityLifecycleTracker2 tracker;

    FragmentViewCreatedHook(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof View) {
            ActivityLifecycleTracker2.forwardFragmentViewCreated(tracker, receiver, (View) args[0]);
        }
    }
}
