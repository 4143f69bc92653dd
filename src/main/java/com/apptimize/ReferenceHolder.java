/*
 * Wraps a single AtomicReference, starting empty, that is shared with the task that drops it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Holds a reference that {@link ClearReferenceTask} drops. */
class ReferenceHolder {
    final AtomicReference<Object> reference = new AtomicReference<>();
}
