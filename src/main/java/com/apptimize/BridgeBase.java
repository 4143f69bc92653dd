/*
 * Declares what one process's side of the multiprocess sync must provide, as abstract methods a
 * subclass implements. start() and stop() always call requestFlush() and requestDisconnect(), so a
 * subclass changes their effect only through how it implements those two methods.
 */
package com.apptimize;

/**
 * This process's side of the multiprocess sync service: forwards store calls to the other
 * processes and asks for the one-process-at-a-time lock (start/stop), whose outcome goes to the
 * StartStopListener.
 */
public abstract class BridgeBase {
    public BridgeBase() {
    }

    public abstract int getProcessId();

    public abstract void bindService();

    public abstract void sendEvent(String key, String name, long checksum, Object[] args);

    public abstract void sendLog(String key, String name, long checksum, Object[] args);

    public abstract void setListener(StartStopListener listener);

    public abstract void requestFlush();

    public abstract void requestDisconnect();

    public abstract void shutdown();

    /** Asks for the lock; the listener hears onStart() when this process holds it. */
    public void start() {
        requestFlush();
    }

    /** Gives the lock back. */
    public void stop() {
        requestDisconnect();
    }
}
