/*
 * Passes component lifecycle callbacks on to the owning ActivityViewManager. The callbacks handled
 * are activity pairing, attach on start, handling of a shown view together with the registry's
 * record for the component, and detach on change. onEnd does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ComponentObserver implements ApptimizeListener {
    final ActivityViewManager owner;

    ComponentObserver(ActivityViewManager activityViewManager) {
        this.owner = activityViewManager;
    }

    @Override
    public void onActivity(Object component, Activity activity) {
        this.owner.rememberActivity(component, activity);
    }

    @Override
    public void onStart(Object component) {
        this.owner.attachObject(component);
    }

    @Override
    public void onView(Object component, View view) {
        // Null views are dropped, so onObjectShown and the registry lookup run only when a real
        // view was shown.
        if (view != null) {
            this.owner.onObjectShown(component, view, this.owner.instrumentor.getRegistry().lookup(component));
        }
    }

    @Override
    public void onEnd(Object component) {
    }

    @Override
    public void onChange(Object component) {
        this.owner.detachObject(component);
    }
}
