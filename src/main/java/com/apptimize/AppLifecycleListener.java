package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * Callbacks invoked on application lifecycle events.
 */
class AppLifecycleListener implements LifecycleCallbacks {

    final ExperimentManager manager;

    AppLifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAppBackground() {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.eventRecorder.onBackground();
        this.manager.sessionTracker.pause();

        ExperimentManager.notifyVisibility(manager, -1);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.eventRecorder.onForeground();

        if (!this.manager.isDebug || (EnvironmentUtils.isExplicitlyEnabled(activity))) {
            ExperimentManager.refreshExperiments(manager, Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        ExperimentManager.notifyVisibility(manager, 1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.eventRecorder.onForeground();

        ExperimentManager.notifyVisibility(manager, 1);
    }
}
