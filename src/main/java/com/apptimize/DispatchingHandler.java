/*
 * Runs on the given looper and hands each incoming Message to a new MessageDispatcher built around
 * this handler, which reaches the ProcessSyncHandler through the handler field. A RuntimeException
 * thrown while routing is logged with the message code and swallowed.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Receives the messages of the app's processes for the sync service and routes them by code. */
class DispatchingHandler extends Handler {
    final ProcessSyncHandler handler;

    DispatchingHandler(ProcessSyncHandler handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            new MessageDispatcher(this, message).run();
        } catch (RuntimeException ex) {
            // a message that cannot be routed must not end the sync looper
            Logger.error(ProcessSyncHandler.logTag, "Dropped sync message " + message.what, ex);
        }
    }

    /**
     * Exposes the base Handler.handleMessage to anything holding this handler, since the override
     * above otherwise hides it.
     */
    void handleDefault(Message message) {
        super.handleMessage(message);
    }
}
