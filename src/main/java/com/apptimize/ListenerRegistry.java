/*
 * Keeps listeners in a copy-on-write list. post wraps each listener together with the event in its
 * own EventTask and hands that task to the UI thread runner, one task per listener. A listener
 * added while a post is looping is not told about that event, since the loop iterates a snapshot
 * of the list.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event hub: listeners added here are told on the UI thread runner about each event
 * posted to it.
 */
class ListenerRegistry {
    /** Told about each event posted to the registry. */
    interface RegistryEventListener {
        void onRegistryEvent(Object source);
    }

    private final UiThreadRunner dispatcher;
    /**
     * Duplicates are kept, so a listener added twice is told twice about each event.
     */
    private final List<RegistryEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The environment argument is not stored.
     */
    ListenerRegistry(UiThreadRunner dispatcher, Environment environment) {
        this.dispatcher = dispatcher;
    }

    void addListener(RegistryEventListener listener) {
        listeners.add(listener);
    }

    /** Same as {@link #addListener}. */
    void register(RegistryEventListener listener) {
        addListener(listener);
    }

    /** Tells every listener about an event, on the UI thread runner. */
    void post(Object source) {
        // With no listeners, nothing is handed to the runner.
        for (RegistryEventListener listener : listeners) {
            dispatcher.post(new EventTask(listener, source));
        }
    }

    static final class EventTask implements Runnable {
        final RegistryEventListener listener;
        final Object source;

        EventTask(RegistryEventListener listener, Object source) {
            this.listener = listener;
            this.source = source;
        }

        @Override
        public void run() {
            listener.onRegistryEvent(source);
        }
    }
}
