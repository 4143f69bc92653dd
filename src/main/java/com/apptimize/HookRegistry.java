/*
 * Keeps one process-wide, all-static map from hooked methods to listener entries. The three add
 * methods share one synchronized routine. dispatch() is called for each hooked call and passes it
 * to every entry in insertion order, handing each entry either the call's arguments or its result.
 * markRunning and markStopped flip a flag that, together with whether any hook exists, decides
 * isSessionActive.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of method hooks: maps a hooked method to the listeners told about its calls.
 * A listener added "with args" gets the call's arguments; one added "no args" gets the
 * call's result as its only argument.
 */
final class HookRegistry {
    static final String TAG = HookRegistry.class.getSimpleName();

    /**
     * A concurrent map holding copy-on-write lists lets dispatch iterate without locking while add
     * runs under the class lock.
     */
    private static final Map<Method, List<Entry>> hooks = new ConcurrentHashMap<>();
    /**
     * Volatile, so a stop set on one thread is seen by isSessionActive on other threads.
     */
    private static volatile boolean stopped;
    static boolean alternateLookup;

    private HookRegistry() {
    }

    static final class Entry {
        final Listener listener;
        final boolean withArgs;

        Entry(Listener listener, boolean withArgs) {
            this.listener = listener;
            this.withArgs = withArgs;
        }
    }

    /**
     * Creates a method's list the first time that method is used. With onlyIfAbsent, a listener
     * whose exact runtime class is already on the method is refused and false is returned; a
     * subclass counts as a different class. Example: when a second FragmentStartedHook instance is
     * added to the same method, it is refused.
     */
    private static synchronized boolean add(Method method, Listener listener, boolean withArgs, boolean onlyIfAbsent) {
        List<Entry> entries = hooks.get(method);
        if (entries == null) {
            entries = new CopyOnWriteArrayList<>();
            hooks.put(method, entries);
        }
        if (onlyIfAbsent) {
            for (Entry entry : entries) {
                if (entry.listener.getClass() == listener.getClass()) {
                    return false;
                }
            }
        }
        entries.add(new Entry(listener, withArgs));
        return true;
    }

    /** Adds a listener that gets the call's arguments, unless one of its class is there. */
    static boolean addListenerIfAbsent(Method method, Listener listener) {
        return add(method, listener, true, true);
    }

    /** Adds a listener that gets the call's result, unless one of its class is there. */
    static boolean addListenerIfAbsentNoArgs(Method method, Listener listener) {
        return add(method, listener, false, true);
    }

    /** Adds a listener that gets the call's arguments. */
    static void addArgListener(Method method, Listener listener) {
        add(method, listener, true, false);
    }

    static boolean useAlternateLookup() {
        return alternateLookup;
    }

    /** Tells the listeners of the method about one call; returns the call's result. */
    static Object dispatch(Object receiver, Method method, Object result, Object[] args) {
        List<Entry> entries = hooks.get(method);
        if (entries == null) {
            return result;
        }
        for (Entry entry : entries) {
            try {
                // With-args entries all receive the same original argument array. Result entries
                // each receive a new one-element array holding the result, which may be null.
                entry.listener.invoke(method, receiver, entry.withArgs ? args : new Object[] {result});
            } catch (RuntimeException e) {
                Logger.error(TAG, "hook listener failed", e);
            }
        }
        // The result is returned unchanged; listeners have no way to replace it.
        return result;
    }

    static void markRunning() {
        stopped = false;
    }

    static void markStopped() {
        stopped = true;
    }

    /** True while hooks are installed and not stopped. */
    static boolean isSessionActive() {
        // Returns false before any hook has been added, even when the flag says running.
        return !stopped && !hooks.isEmpty();
    }
}
