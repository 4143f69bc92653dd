/*
 * Forwards a hooked fragment view creation to the tracker, passing the fragment, which is the
 * call's receiver, and the created view.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hook listener: a fragment created its view (the call result). */
class FragmentViewCreatedHook extends Listener {
    final ComponentLifecycleTracker tracker;

    FragmentViewCreatedHook(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // The view is read from the first argument. When this listener is added through
        // addListenerIfAbsentNoArgs, HookRegistry places the call's result there. A null or
        // non-View value is ignored.
        if (args != null && args.length > 0 && args[0] instanceof View) {
            tracker.dispatchFragmentViewCreated(receiver, (View) args[0]);
        }
    }
}
