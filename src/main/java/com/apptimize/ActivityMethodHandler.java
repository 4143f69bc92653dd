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
    public void invoke(Method method, Object proxy, Object[] args) {
        if (!Activity.class.isInstance(proxy)) {
            Logger.verbose(ComponentLifecycleTracker.TAG, String.format(messageFormat, proxy));
            return;
        }

        this.tracker.dispatchResumed((Activity) proxy);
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
