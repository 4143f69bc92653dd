/*
 * Forwards a hooked fragment-destroy call to the lifecycle tracker, identifying the fragment by
 * the call's receiver; the method arguments are not read.
 */
package com.apptimize;


import java.lang.reflect.Method;

/** Hook listener: a fragment was destroyed. */
class FragmentDestroyedHook extends Listener {
    final ComponentLifecycleTracker tracker;

    FragmentDestroyedHook(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        tracker.dispatchFragmentDestroyed(receiver);
    }
}
