/*
 * Adapts a Runnable to the activity callback, so each onActivity call runs the stored task
 * directly on the calling thread.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityListener implements ActivityCallback {
    final Runnable task;
    final UiThreadRunner runner;

    RunnableActivityListener(UiThreadRunner runner, Runnable task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        this.task.run();
    }
}
