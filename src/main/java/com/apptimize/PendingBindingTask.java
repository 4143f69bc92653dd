/*
 * When run, reapplies every binding the controller holds except the one this task was created for.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Writes one bound value back after app code touched the bound property.
 */
class PendingBindingTask implements Runnable {
    final ViewNodeController controller;
    final ExposureCallSite binding;

    PendingBindingTask(ViewNodeController controller, ExposureCallSite binding, View view) {
        this.controller = controller;
        this.binding = binding;
    }

    @Override
    public void run() {
        // The key set is copied first, so removing this binding leaves the controller's own map
        // untouched.
        Set<ExposureCallSite> others = new HashSet<ExposureCallSite>(controller.bindings.keySet());
        others.remove(binding);
        controller.applyBindings(others);
    }
}
