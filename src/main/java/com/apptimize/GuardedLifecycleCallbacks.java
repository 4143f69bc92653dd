package com.apptimize;

import android.app.Activity;

/**
 * Skips calling the backing LifecycleCallbacks if the SessionCache is suppressed.
 */
class GuardedLifecycleCallbacks implements LifecycleCallbacks
{
    private final SessionCache primary;
    private final LifecycleCallbacks delegate;

    public GuardedLifecycleCallbacks(SessionCache primary, LifecycleCallbacks delegate) {
        this.primary = primary;
        this.delegate = delegate;
    }

    @Override
    public void onPause() {
        if (primary != null && primary.isSuppressed()) {
            return;
        }

        delegate.onPause();

        if (primary != null && primary.isSuppressed()) {
            SessionStarter.start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (primary != null && primary.isSuppressed()) {
            return;
        }

        delegate.onActivityResumed(activity);

        if (primary != null && primary.isSuppressed()) {
            SessionStarter.start();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (primary != null && primary.isSuppressed()) {
            return;
        }

        delegate.onActivityStarted(activity);

        if (primary != null && primary.isSuppressed()) {
            SessionStarter.start();
        }
    }
}
