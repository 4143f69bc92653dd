/*
 * Looks up the bridge on every call instead of keeping one, so a change of options or environment
 * takes effect on the next call. Both send paths go through bridge(), which returns null, dropping
 * the message, when options or environment are missing, multiprocess mode is off or the caller is
 * on the sync looper.
 */
package com.apptimize;

import android.os.Looper;

/**
 * Built by {@link InvocationHandlerImpl}: tells the other processes that a store ran one of its
 * bound methods (key, the store's checksum after the call, the arguments), or just publishes the
 * store's checksum. The other processes run the bound method through the store's
 * {@link ServiceProvider} entry. Nothing is sent when multiprocess mode is off, nor for calls
 * that are themselves being applied from another process (they run on the sync looper), so a
 * call is never sent back and forth; there, a published checksum goes out as the in-process sync
 * service's broadcast.
 */
class StoreEventSender {
    private final String storeKey;

    StoreEventSender(String storeKey) {
        this.storeKey = storeKey;
    }

    /** Sends the call of the method bound under key, with the owner's checksum after it. */
    void invoke(String key, long checksum, Object... args) {
        BridgeBase bridge = bridge();
        if (bridge != null) {
            // A null varargs array is replaced by an empty one, so the bridge always receives an
            // array.
            bridge.sendEvent(storeKey, key, checksum, args == null ? new Object[0] : args);
        }
    }

    /** Publishes the owner's checksum so that the other processes can check they hold the same state. */
    void sync(long checksum) {
        Environment environment = Apptimize.environment;
        // Unlike invoke, this checks the sync looper first and broadcasts in-process instead of
        // dropping the message; multiprocess mode is not checked on this path.
        if (environment != null && Looper.myLooper() == ClockSource.getInstance().getLooper()) {
            // the sync service has applied a call from another process: tell the others
            environment.getServiceProvider().broadcast(storeKey, checksum);
            return;
        }
        BridgeBase bridge = bridge();
        if (bridge != null) {
            bridge.sendLog(storeKey, storeKey, checksum, new Object[0]);
        }
    }

    private static BridgeBase bridge() {
        ApptimizeOptions options = Apptimize.options;
        Environment environment = Apptimize.environment;
        if (options == null || !options.isMultiprocessModeEnabled() || environment == null) {
            return null;
        }
        // Being on the sync looper means the call is being replayed from another process;
        // returning null keeps it from being echoed back.
        if (Looper.myLooper() == ClockSource.getInstance().getLooper()) {
            return null;
        }
        return environment.getBridge();
    }
}
