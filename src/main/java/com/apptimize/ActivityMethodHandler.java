/*
 * Reacts to an intercepted method call. When the receiver is an Activity it tells the lifecycle
 * tracker that activity resumed; any other receiver is logged at verbose level and ignored.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Invocation listener that dispatches a resumed event when invoked on an Activity.
 */
class ActivityMethodHandler extends Listener {

    final ComponentLifecycleTracker tracker;

    ActivityMethodHandler(ComponentLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // isInstance is false for a null receiver, so null takes the logging path instead of the
        // cast.
        if (!Activity.class.isInstance(receiver)) {
            Logger.verbose(ComponentLifecycleTracker.TAG, String.format(messageFormat, receiver));
            return;
        }

        this.tracker.dispatchResumed((Activity) receiver);
    }

    private static final String messageFormat;
    static {
        char[] chars = "".toCharArray();
        int pos = 0;
        while (pos < chars.length) {
            chars[pos] ^= "CV\t6m".charAt(pos % 5);
            pos++;
        }
        messageFormat = new String(chars).intern();
    }
}
