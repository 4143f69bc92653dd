/*
 * Runnable that binds one callback to one activity, so that the pair can be queued and run later.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hands the current activity to one queued callback.
 */
class CallbackInvocation implements Runnable {
    final UiThreadRunner owner;
    final ActivityCallback callback;
    final Activity activity;

    CallbackInvocation(UiThreadRunner owner, ActivityCallback callback, Activity activity) {
        this.owner = owner;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Passes the activity captured at construction, even if another activity has become
        // current since then.
        callback.onActivity(activity);
    }
}
