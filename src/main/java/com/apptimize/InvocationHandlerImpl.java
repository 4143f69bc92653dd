/*
 * Collects named reflective methods and, on build, registers them with the service provider under
 * the owner's simple class name, then returns a sender for that same key. Registration happens
 * only when Apptimize.environment is non-null and the owner implements Lifecycle. In every other
 * case the sender is still built with the key, but nothing is registered.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder of a {@link StoreEventSender}: binds the owner's methods that other processes must
 * replay, each under a key, then builds the sender. A store that is a {@link Lifecycle} is
 * registered with the {@link ServiceProvider} under its class name, so that the calls other
 * processes send reach the bound methods here.
 */
class InvocationHandlerImpl {
    private final Object owner;
    /**
     * A LinkedHashMap keeps the order in which methods were bound; binding a key a second time
     * replaces the earlier method and keeps the key's first position.
     */
    private final Map<String, Method> methods = new LinkedHashMap<>();

    InvocationHandlerImpl(Object owner) {
        this.owner = owner;
    }

    /** Binds method under key. */
    InvocationHandlerImpl withMethod(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    /** Builds the sender for the store; it sends on the calling thread, so worker goes unused. */
    StoreEventSender build(SdkWorker worker) {
        String storeKey = owner.getClass().getSimpleName();
        Environment environment = Apptimize.environment;
        if (environment != null && owner instanceof Lifecycle) {
            environment.getServiceProvider().register(storeKey, (Lifecycle) owner, methods);
        }
        return new StoreEventSender(storeKey);
    }
}
