/*
 * Collects key-to-method bindings for one target and passes them to a RetryTask; register returns
 * this, so bindings are chained before build.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds a {@link RetryTask}: methods of a target, each bound to a key. */
class StateRegistry {
    final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    StateRegistry(Object target) {
        this.target = target;
    }

    StateRegistry register(String key, Method method) {
        // Makes the method callable by reflection later even when it is not public.
        method.setAccessible(true);
        // Registering the same key twice keeps the last method.
        methods.put(key, method);
        return this;
    }

    /** The calls run on the given worker. */
    RetryTask build(SdkWorker worker) {
        return new RetryTask(target, methods, worker);
    }
}
