/*
 * Each provider runs the callback when its work is done. DataProviderTask chains providers by
 * passing the next step as that callback.
 */
package com.apptimize;

/** Runs the callback of a queued config once the provider has done its own work for that config. */
interface DataProvider {
    void enqueue(DataSource dataSource, Runnable callback);

    void enqueueAtFront(DataSource dataSource, Runnable callback);
}
