/*
 * On a hooked fragment creation, asks the tracker to hook that fragment's view creation and then
 * reports the creation.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Hook listener: a fragment was created; its view creation gets hooked too. */
class FragmentCreatedHook extends Listener {
    final ComponentLifecycleTracker tracker;

    FragmentCreatedHook(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // This runs before the dispatch, so the view-creation hook is already installed when
        // creation listeners are told.
        tracker.hookFragmentCreateView(receiver);
        tracker.dispatchFragmentCreated(receiver);
    }
}
