/*
 * Keeps only the first non-null value: onValue sets the shared reference only while it is still
 * null. A null value leaves the reference unset, so a later call can still set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Receives a value looked up in the background and keeps it in the reference. */
class ValueCallback {
    final AtomicReference<String> valueRef;

    ValueCallback(AtomicReference<String> valueRef) {
        this.valueRef = valueRef;
    }

    void onValue(String value) {
        valueRef.compareAndSet(null, value);
    }
}
