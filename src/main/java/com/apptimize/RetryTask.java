/*
 * Binds string keys to reflective methods on one target object and runs those methods later on an
 * SdkWorker. invoke looks up the key and queues a Call. When the worker runs the Call, it comes
 * back to call, which performs the reflective invocation and logs any failure. schedule and log
 * take the same path as invoke.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Deferred reflective call: a method of the target, chosen by key, is run later on the SDK
 * worker thread with the given arguments.
 */
class RetryTask {
    static final String TAG = RetryTask.class.getSimpleName();

    final Object target;
    private final Map<String, Method> methods;
    private final SdkWorker worker;

    RetryTask(Object target, Map<String, Method> methods, SdkWorker worker) {
        this.target = target;
        // The key map is copied, so later changes to the caller's map have no effect.
        this.methods = new HashMap<>(methods);
        this.worker = worker;
    }

    void invoke(String key, Object... args) {
        Method method = methods.get(key);
        // An unknown key is logged and dropped without anything being queued.
        if (method == null) {
            Logger.error(TAG, "No method bound to key " + key);
            return;
        }
        // The args array is kept as passed and is read when the worker runs the call, not at this
        // point.
        worker.execute(new Call(this, method, args));
    }

    void schedule(String key, Object... args) {
        invoke(key, args);
    }

    void log(String key, Object... args) {
        invoke(key, args);
    }

    void call(Method method, Object[] args) {
        try {
            // Only access and invocation errors are caught here; an argument mismatch raises
            // IllegalArgumentException, which is not caught in this method.
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Cannot call " + method.getName(), e);
        } catch (InvocationTargetException e) {
            // The cause is logged, which is the exception thrown inside the target method rather
            // than the reflective wrapper.
            Logger.error(TAG, "Call of " + method.getName() + " failed", e.getCause());
        }
    }

    /** One pending call. */
    static final class Call implements Runnable {
        final RetryTask owner;
        final Method method;
        final Object[] args;

        Call(RetryTask owner, Method method, Object[] args) {
            this.owner = owner;
            this.method = method;
            this.args = args;
        }

        @Override
        public void run() {
            owner.call(method, args);
        }
    }
}
