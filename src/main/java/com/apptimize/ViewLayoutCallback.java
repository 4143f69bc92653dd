package com.apptimize;

import android.view.View;

/**
 * Posted to a node's view: listens for the view's layout changes and then rebuilds the node's
 * children, so views added or removed by layout are followed.
 */
class ViewLayoutCallback implements Runnable, View.OnLayoutChangeListener {
    final ViewNodeController controller;
    final View view;

    ViewLayoutCallback(ViewNodeController controller, View view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public void run() {
        // equals() makes this replace the listener an earlier state attached
        view.removeOnLayoutChangeListener(this);
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        controller.refreshChildren();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ViewLayoutCallback)) {
            return false;
        }
        ViewLayoutCallback that = (ViewLayoutCallback) other;
        return that.controller == controller && that.view == view;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(controller) * 31 + System.identityHashCode(view);
    }
}
