/*
 * InvocationHandlerImpl registers stores that implement this interface with the service provider.
 */
package com.apptimize;

/**
 * A store kept in step across processes: its checksum, reloading it from storage, stopping its
 * loader, and publishing its checksum to the other processes.
 */
interface Lifecycle {
    long checksum();

    void refresh();

    void onStop();

    void report();
}
