/*
 * On entering an activity, records its elements and attaches listeners under its key, using its
 * saved state when enabled and a null state otherwise, and marks hooks running or stopped to
 * match.
 */
package com.apptimize;

import android.app.Activity;

class ActivityEntryListener implements ActivityCallback {

    final ActivityViewManager manager;

    ActivityEntryListener(ActivityViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivity(Activity activity) {
        if (manager.isActivityEnabled(activity)) {
            HookRegistry.markRunning();
            manager.experimentManager.addRecords(manager.getActivityState(activity).getElements());
            manager.attachListeners(manager.getActivityState(activity), ActivityUtils.getActivityKey(activity));
            if (ControlFlags.mode == 0) {
                return;
            }
        }
        // An enabled activity also reaches this point when the mode is non-zero, after the enabled
        // steps above have already run.
        HookRegistry.markStopped();
        manager.experimentManager.addRecords(manager.getActivityElements(activity));
        manager.attachListeners(null, ActivityUtils.getActivityKey(activity));
    }
}
