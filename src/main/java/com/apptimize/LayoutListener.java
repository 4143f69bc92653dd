/*
 * Global layout callback that asks the owner's reporter to update after every layout pass of the
 * observed view tree.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** A new layout pass changes what the editor sees: report it. */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityViewManager owner;

    LayoutListener(ActivityViewManager owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.reporter.update();
    }
}
