/*
 * Runnable that passes one Android Message to the service bridge's retrying send on whichever
 * thread runs it.
 */
package com.apptimize;

import android.os.Message;

class MessageTask implements Runnable {

    final ServiceBridge service;
    final Message message;

    MessageTask(ServiceBridge service, Message message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        service.sendWithRetry(message);
    }
}
