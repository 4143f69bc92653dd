/*
 * Single-process BridgeBase: bind, event, log, disconnect and shutdown calls do nothing, and the
 * process id is the pid of the current process. requestFlush calls onStart on the current listener
 * at once, if one is set.
 */
package com.apptimize;

/**
 * The bridge when the app runs the SDK in one process only: there is no other process to tell,
 * and the one-process lock is always this process's.
 */
class LocalBridge extends BridgeBase {
    private StartStopListener listener;

    @Override
    public int getProcessId() {
        return android.os.Process.myPid();
    }

    @Override
    public void bindService() {
    }

    @Override
    public void sendEvent(String key, String name, long checksum, Object[] args) {
    }

    @Override
    public void sendLog(String key, String name, long checksum, Object[] args) {
    }

    @Override
    public synchronized void setListener(StartStopListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestFlush() {
        // The listener is read under the lock and called outside it, so onStart runs without
        // holding the bridge's monitor.
        StartStopListener current;
        synchronized (this) {
            current = listener;
        }
        // When no listener has been set, a flush request does nothing.
        if (current != null) {
            current.onStart();
        }
    }

    @Override
    public void requestDisconnect() {
    }

    @Override
    public void shutdown() {
    }
}
