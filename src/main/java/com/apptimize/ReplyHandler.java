/*
 * Dispatches the sync service's messages, on the given Looper, to the ServiceBridge by msg.what:
 * variant changes, incoming data, start/stop notices, registration and stop. Any runtime exception
 * raised while routing is logged and swallowed, so the looper keeps processing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Receives the sync service's messages for this process. */
class ReplyHandler extends Handler {
    final ServiceBridge owner;

    ReplyHandler(ServiceBridge owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            dispatch(msg);
        } catch (RuntimeException ex) {
            // a message that cannot be routed must not end the sync looper
            Logger.error(ServiceBridge.logTag, "Dropped sync reply " + msg.what, ex);
        }
    }

    private void dispatch(Message msg) {
        switch (msg.what) {
            case 1:
                owner.handleVariantChange(msg);
                break;
            case 2:
                owner.handleIncoming(msg);
                break;
            case 3:
                // The listener is read once, so it cannot turn null between the check and the
                // call. An arg1 of 1 means start; any other value means stop.
                StartStopListener listener = owner.listener;
                if (listener != null) {
                    if (msg.arg1 == 1) {
                        listener.onStart();
                    } else {
                        listener.onStop();
                    }
                }
                break;
            case 4:
                Logger.debug(ServiceBridge.logTag, "Registered with sync service");
                break;
            case 5:
                // After this message owner.stopped is true, and no code in this handler sets it
                // back.
                owner.stopped = true;
                break;
            default:
                // Unknown codes go to Handler's own handleMessage.
                super.handleMessage(msg);
                break;
        }
    }
}
