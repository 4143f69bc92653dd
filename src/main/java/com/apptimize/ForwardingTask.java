/*
 * Runnable that, when run, hands its stored JSON message to the handler's activityViewManager
 * through applyJson.
 */
package com.apptimize;

import org.json.JSONObject;

class ForwardingTask implements Runnable {

    final ViewManagerMessageListener handler;

    @Override
    public void run() {
        handler.activityViewManager.applyJson(this.message);
    }

    final JSONObject message;

    ForwardingTask(ViewManagerMessageListener handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }
}
