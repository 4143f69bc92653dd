package com.apptimize;

import java.lang.reflect.Method;

class MethodInvoker extends Listener {
    final ComponentLifecycleTracker tracker;

    MethodInvoker(ComponentLifecycleTracker paramActivityLifecycleTracker2) {
        this.tracker = paramActivityLifecycleTracker2;
    }

    @Override
    public void invoke(Method paramMethod, Object paramObject, Object[] paramArrayOfObject) {
        this.tracker.hookFragmentCreateView(paramObject);
    }
}
