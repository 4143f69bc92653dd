package com.apptimize;

import android.app.Activity;
import android.view.View;

class ComponentObserver implements ApptimizeListener {
    final ActivityViewManager owner;

    private ComponentObserver(ActivityViewManager activityViewManager) {
        this.owner = activityViewManager;
    }

    @Override
    public void onActivity(Object component, Activity activity) {
        ActivityViewManager.access$2900(this.owner, component, activity);
    }

    @Override
    public void onStart(Object component) {
        ActivityViewManager.access$3000(this.owner, component);
    }

    @Override
    public void onView(Object component, View view) {
        if (view != null) {
            this.owner.onObjectShown(component, view, this.owner.instrumentor.getRegistry().lookup(component));
        }
    }

    @Override
    public void onEnd(Object component) {
    }

    @Override
    public void onChange(Object component) {
        ActivityViewManager.access$3300(this.owner, component);
    }

    ComponentObserver(ActivityViewManager activityViewManager, ObserverAccessMarker marker) {
        this(activityViewManager);
    }
}
