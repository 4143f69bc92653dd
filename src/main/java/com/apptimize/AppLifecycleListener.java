/*
 * Feeds app lifecycle events into the experiment manager. onForeground records a background
 * transition, pauses the session tracker and lowers the pending count by one. onActivityChanged
 * and onActivityResumed record a foreground transition and raise the count by one; only
 * onActivityChanged also refreshes experiments.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * Callbacks invoked on application lifecycle events.
 */
class AppLifecycleListener implements ActivityStateListener {

    final ExperimentManager manager;

    AppLifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onForeground() {
        // Every callback returns here once the manager is shut down, so nothing is recorded or
        // counted afterwards.
        if (this.manager.shutdown) {
            return;
        }

        this.manager.eventRecorder.onBackground();
        this.manager.sessionTracker.pause();

        manager.accumulatePending(-1);
    }

    @Override
    public void onActivityChanged(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.eventRecorder.onForeground();

        // Outside debug mode the refresh always runs; in debug mode it runs only for an explicitly
        // enabled activity.
        if (!this.manager.isDebug || (EnvironmentUtils.isExplicitlyEnabled(activity))) {
            manager.refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        manager.accumulatePending(1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.eventRecorder.onForeground();

        manager.accumulatePending(1);
    }
}
