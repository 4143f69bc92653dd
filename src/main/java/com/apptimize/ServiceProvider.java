/*
 * Keeps, per key, a store plus the methods that may be called on it by name, and replays such
 * calls by reflection, answering with the store's checksum. When the sync service runs in this
 * process, it registers its Handler here. broadcast, dispatch and dispatchDirect all go through
 * that Handler, so they only act after setLocalHandler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the stores kept in step across processes (by key), and the route to the sync
 * service when that service runs in this process.
 */
class ServiceProvider {
    static final String TAG = ServiceProvider.class.getSimpleName();

    static boolean fallThrough;
    static boolean controlFlag;
    static boolean debugFlag;

    /** One synced store: applies named calls to it by reflection. */
    static class Entry {
        private final Lifecycle target;
        private final Map<String, Method> methods;

        Entry(Lifecycle target, Map<String, Method> methods) {
            this.target = target;
            // Copied into an unmodifiable map, so later changes to the caller's map do not affect
            // this entry.
            this.methods = Collections.unmodifiableMap(new HashMap<>(methods));
        }

        Lifecycle getLifecycle() {
            return target;
        }

        /** Applies the named call to the store and returns the store's checksum afterwards. */
        long track(String name, Object[] args) {
            // An unknown name or a failing call is only logged. The checksum is still returned, so
            // the caller gets the store's current value either way.
            Method method = methods.get(name);
            if (method == null) {
                Logger.warn(TAG, "No synced method " + name);
            } else {
                try {
                    method.setAccessible(true);
                    method.invoke(target, args);
                } catch (IllegalAccessException ex) {
                    Logger.error(TAG, "Cannot apply " + name, ex);
                } catch (InvocationTargetException ex) {
                    Logger.error(TAG, "Applying " + name + " failed", ex);
                }
            }
            return target.checksum();
        }
    }

    /**
     * A concurrent map, so registration and lookup may come from different threads; registering a
     * key again replaces its entry.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private volatile Handler localHandler;

    void register(String key, Lifecycle target, Map<String, Method> methods) {
        entries.put(key, new Entry(target, methods));
    }

    Entry forKey(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            throw new IllegalStateException("No synced store for key " + key);
        }
        return entry;
    }

    /** Set by the sync service when it runs in this process. */
    void setLocalHandler(Handler handler) {
        this.localHandler = handler;
    }

    /**
     * Sends a store's checksum from the in-process sync service to the other processes, which
     * reload that store and compare. Nothing happens in a process that does not host the service.
     */
    void broadcast(String key, long checksum) {
        Handler handler = localHandler;
        // Only a DispatchingHandler can broadcast; any other handler, or none, makes this a no-op.
        if (handler instanceof DispatchingHandler) {
            ((DispatchingHandler) handler).handler.broadcastValue(key, checksum);
        }
    }

    boolean isReady() {
        return localHandler != null;
    }

    /** Queues the message on the in-process sync service. */
    void dispatch(Message message) {
        // Throws NullPointerException when no handler is set, so check isReady first.
        // Message.obtain copies the message, so the queue never holds the caller's instance.
        localHandler.sendMessage(Message.obtain(message));
    }

    /** Hands the message to the in-process sync service ahead of queued ones (at once on its thread). */
    void dispatchDirect(Message message) {
        Handler handler = localHandler;
        // On the handler's own thread the message is handled at once and not copied; from other
        // threads a copy goes to the front of the queue.
        if (handler.getLooper().isCurrentThread()) {
            handler.handleMessage(message);
        } else {
            handler.sendMessageAtFrontOfQueue(Message.obtain(message));
        }
    }
}
