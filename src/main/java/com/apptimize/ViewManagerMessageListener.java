package com.apptimize;

import org.json.JSONObject;

/**
 * Editor messages as the {@link ActivityViewManager} needs them: view data is handed to
 * the manager on the UI thread runner; a completed change refreshes all views.
 */
class ViewManagerMessageListener extends MessageListenerAdapter {
    final ActivityViewManager activityViewManager;

    ViewManagerMessageListener(ActivityViewManager activityViewManager) {
        this.activityViewManager = activityViewManager;
    }

    @Override
    public void handle(JSONObject message) {
        activityViewManager.dispatcher.post(new ForwardingTask(this, message));
    }

    @Override
    public void commit() {
        activityViewManager.refreshAll();
    }
}
