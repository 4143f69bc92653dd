package com.apptimize;

import org.json.JSONObject;

class ForwardingTask implements Runnable {

    final MessageHandler2 handler;

    @Override
    public void run() {
        ActivityViewManager.access$3800(handler.activityViewManager, this.message);
    }

    final JSONObject message;

    ForwardingTask(MessageHandler2 handler, JSONObject jSONObject) {
        this.handler = handler;
        this.message = jSONObject;
    }
}
