/*
 * Callback pair for start and stop notifications.
 */
package com.apptimize;

public interface StartStopListener {
    void onStart();

    void onStop();

}
