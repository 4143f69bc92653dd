package com.apptimize;

import java.lang.reflect.Method;

class MethodInvoker extends Listener {
    final ActivityLifecycleTracker2 tracker;

    MethodInvoker(ActivityLifecycleTracker2 paramActivityLifecycleTracker2) {
        this.tracker = paramActivityLifecycleTracker2;
    }

    @Override
    public void invoke(Method paramMethod, Object paramObject, Object[] paramArrayOfObject) {
        ActivityLifecycleTracker2.access$1000(this.tracker, paramObject);
    }
}
