/*
 * Callback interface that receives the snapshot of changes each time the fetcher applies
 * experiment data.
 */
package com.apptimize;

/** Told when the experiment fetcher has applied new experiment data. */
interface ConfigObserver {
    void onConfigApplied(StateSnapshot delta);
}
