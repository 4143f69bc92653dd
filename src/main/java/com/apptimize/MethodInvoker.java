/*
 * A Listener whose invoke ignores the method and arguments and passes only the receiver to the
 * tracker's fragment create-view hook.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodInvoker extends Listener {
    final ComponentLifecycleTracker tracker;

    MethodInvoker(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        this.tracker.hookFragmentCreateView(receiver);
    }
}
