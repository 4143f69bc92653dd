package com.apptimize;

/** Whether a config's continuation still runs when its tag keys could not be resolved. */
enum CompletionPolicy {
    /** The continuation always runs. */
    ALWAYS,
    /** The continuation runs only when the keys were resolved. */
    ON_SUCCESS
}
