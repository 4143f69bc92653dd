package com.apptimize;

/** Runs the callback of a queued config once the provider has done its own work for that config. */
interface DataProvider {
    void enqueue(DataSource id, Runnable callback);

    void enqueueAtFront(DataSource id, Runnable callback);
}
