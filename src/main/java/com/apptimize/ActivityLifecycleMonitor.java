/*
 * Registers a LifecycleDispatcher with the Application as soon as it is built and keeps the
 * ActivityEventListeners that the dispatcher serves.
 */
package com.apptimize;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ActivityLifecycleMonitor {
    /**
     * A copy-on-write list lets listeners be added while a lifecycle callback is iterating over
     * them.
     */
    final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();

    ActivityLifecycleMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(new LifecycleDispatcher(this));
    }

    void addActivityListener(ActivityEventListener listener) {
        listeners.add(listener);
    }
}
