/*
 * Reacts to the pairing-lock result for a socket connection. Both outcomes act only while the
 * connection is still starting: it opens on success and schedules a retry on refusal.
 */
package com.apptimize;

/**
 * Hears whether this process holds the pairing lock: when it does, the socket opens; when the
 * lock is refused while the connection is starting, the request is tried again later.
 */
class ConnectionPoller implements StartStopListener {
    /**
     * Wait before asking for the lock again: 5000 ms, or five seconds.
     */
    static final long RETRY_DELAY_MILLIS = 5000L;

    final SocketConnection connection;

    ConnectionPoller(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onStart() {
        // Locking on the connection keeps its state from changing between the check and the open
        // or reschedule.
        synchronized (connection) {
            // If the connection has already been stopped or opened by the time the lock result
            // arrives, the result is ignored.
            if (connection.state == ConnectionState.STARTING) {
                connection.open();
            }
        }
    }

    @Override
    public void onStop() {
        synchronized (connection) {
            if (connection.state == ConnectionState.STARTING) {
                connection.pendingTask.schedule(RETRY_DELAY_MILLIS);
            }
        }
    }
}
