/*
 * Forwards a hooked fragment-attach call to the lifecycle tracker. The fragment is the call's
 * receiver, and the activity is taken from the first argument.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hook listener: a fragment was attached to an activity. */
class FragmentAttachHook extends Listener {
    final ComponentLifecycleTracker tracker;

    FragmentAttachHook(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // Calls with no arguments, or whose first argument is not an Activity, are ignored.
        if (args != null && args.length > 0 && args[0] instanceof Activity) {
            tracker.dispatchFragmentActivityAttached(receiver, (Activity) args[0]);
        }
    }
}
