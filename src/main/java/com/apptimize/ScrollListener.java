package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityViewManager owner;

    ScrollListener(ActivityViewManager activityViewManager) {
        this.owner = activityViewManager;
    }

    public void onScrollChanged() {
        this.owner.reporter.update();
    }
}
