/*
 * Maps activity callbacks onto ActivityViewManager: a resume reports the activity visible, a pause
 * dispatches it and a destroy detaches it. Create, start, stop and save-state are ignored, and
 * each forwarded call goes straight through on the delivering thread.
 */
package com.apptimize;

import android.app.Activity;

/** Activity lifecycle events as the {@link ActivityViewManager} needs them. */
class LifecycleListener implements ActivityEventListener {
    final ActivityViewManager owner;

    LifecycleListener(ActivityViewManager owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.onActivityVisible(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.dispatchActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        owner.detachActivity(activity);
    }
}
