/*
 * Wraps an ActivityStateListener so lifecycle callbacks are dropped while the SessionCache reports
 * suppression. Each callback checks suppression before delegating and again afterwards. If
 * suppression became active during the delegate call, ApptimizeStarter.start() is called. A null
 * SessionCache disables the guard, and every call is forwarded.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Skips calling the backing ActivityStateListener if the SessionCache is suppressed.
 */
class GuardedLifecycleCallbacks implements ActivityStateListener
{
    private final SessionCache primary;
    private final ActivityStateListener delegate;

    public GuardedLifecycleCallbacks(SessionCache primary, ActivityStateListener delegate) {
        this.primary = primary;
        this.delegate = delegate;
    }

    @Override
    public void onForeground() {
        // Both checks are needed: the first skips the delegate, and the second catches suppression
        // that began during the delegate's work.
        if (primary != null && primary.isSuppressed()) {
            return;
        }

        delegate.onForeground();

        if (primary != null && primary.isSuppressed()) {
            ApptimizeStarter.start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (primary != null && primary.isSuppressed()) {
            return;
        }

        delegate.onActivityResumed(activity);

        if (primary != null && primary.isSuppressed()) {
            ApptimizeStarter.start();
        }
    }

    @Override
    public void onActivityChanged(Activity activity) {
        if (primary != null && primary.isSuppressed()) {
            return;
        }

        delegate.onActivityChanged(activity);

        if (primary != null && primary.isSuppressed()) {
            ApptimizeStarter.start();
        }
    }
}
