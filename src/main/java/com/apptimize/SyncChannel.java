package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Handler for messages exchanged between processes.
 */
abstract class SyncChannel {

    /**
     * Messenger
     *
     * @return the messenger
     */
    abstract Messenger getMessenger();

    /**
     * Forwards a request to the registered processes and keeps it for later registrations.
     *
     * @param message the request
     */
    abstract void onRequest(Message message);

    /**
     * To handle when another process sends a message.
     *
     * @param message the message
     */
    abstract void handleSync(Message message);

    /**
     * Broadcast a value to other processes.
     *
     * @param key   the key
     * @param value the value
     */
    abstract void broadcastValue(String key, long value);

}
