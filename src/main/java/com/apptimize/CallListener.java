/*
 * Logging hook listener: each call of a hooked method is written to the verbose log together with
 * the receiver's class.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hook listener installed by {@link HookInstaller} on the stack-trace methods: logs each call
 * of the hooked method with the class of the object it was called on.
 */
class CallListener extends Listener {
    static final String TAG = CallListener.class.getSimpleName();

    CallListener() {
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // Static methods have no receiver, so null is logged as "static" rather than failing on
        // getClass().
        String on = receiver == null ? "static" : receiver.getClass().getName();
        Logger.verbose(TAG, method.getName() + " called on " + on);
    }
}
