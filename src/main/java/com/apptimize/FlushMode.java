package com.apptimize;

/** When a recorded entry is written to the event store. */
enum FlushMode {
    /** Write the batch to the store right after the entry is queued. */
    IMMEDIATE,
    /** Leave the entry in the batch for the periodic flush. */
    DEFERRED
}
