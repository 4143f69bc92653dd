package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event hub: listeners added here are told on the UI thread runner about each event
 * posted to it.
 */
class ListenerRegistry {
    static final String TAG = ListenerRegistry.class.getSimpleName();

    /** Told about each event posted to the registry. */
    interface RegistryEventListener {
        void onRegistryEvent(Object source);
    }

    private final UiThreadRunner dispatcher;
    private final Environment environment;
    private final List<RegistryEventListener> listeners = new CopyOnWriteArrayList<>();

    ListenerRegistry(UiThreadRunner dispatcher, Environment environment) {
        this.dispatcher = dispatcher;
        this.environment = environment;
    }

    void addListener(RegistryEventListener listener) {
        listeners.add(listener);
    }

    /** Same as {@link #addListener}. */
    void register(RegistryEventListener listener) {
        addListener(listener);
    }

    void removeListener(RegistryEventListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener about an event, on the UI thread runner. */
    void post(Object source) {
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
