/*
 * Runnable that hands UiThreadRunner.notifyCallbacks the activity captured when the task was
 * built, not whichever activity is current when the task runs.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs on the activity's UI thread and drains the runner's callbacks for that activity.
 */
class ActivityDispatchTask implements Runnable {
    final UiThreadRunner owner;
    final Activity activity;

    ActivityDispatchTask(UiThreadRunner owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        owner.notifyCallbacks(activity);
    }
}
