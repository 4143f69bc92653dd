/*
 * Lets callers register state listeners and ask whether the app is inactive.
 */
package com.apptimize;

/** Foreground/background tracker of the app. */
interface LifecycleObserver {
    void addListener(ActivityStateListener listener);

    boolean isInactive();
}
