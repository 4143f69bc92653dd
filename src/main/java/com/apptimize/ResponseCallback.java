/*
 * Base type for receivers of persisted data. A Dispatcher asks the subclass for its caching
 * choice, key and fallback, then hands the loaded value, or the fallback, to onResult.
 */
package com.apptimize;

/**
 * Receiver of one piece of persisted data that a {@link Dispatcher} loads: whether and
 * under which key it is cached, what to use when nothing is stored, and what to do with it.
 */
abstract class ResponseCallback<T> {
    ResponseCallback() {
    }

    /** Whether the data is kept in (and read from) the store's cache. */
    public abstract boolean isCacheable();

    /** The key the data is cached under. */
    public abstract String getCacheKey();

    /** The value handed over when nothing is stored. */
    public abstract T getFallbackValue();

    /** Receives the loaded (or fallback) value. */
    public abstract void onResult(T data);
}
