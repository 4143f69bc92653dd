/*
 * Forwards a hooked fragment-start call to the lifecycle tracker, identifying the fragment by the
 * call's receiver; the arguments are not read.
 */
package com.apptimize;


import java.lang.reflect.Method;

/** Hook listener: a fragment was started. */
class FragmentStartedHook extends Listener {
    final ComponentLifecycleTracker tracker;

    FragmentStartedHook(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        tracker.dispatchFragmentStarted(receiver);
    }
}
