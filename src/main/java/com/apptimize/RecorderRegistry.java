/*
 * Keeps the latest EventRecorder passed to register, replacing any earlier one, under the object's
 * lock.
 */
package com.apptimize;

/** Holds the event recorder of the running SDK once it has registered itself. */
class RecorderRegistry {
    private EventRecorder recorder;

    synchronized void register(EventRecorder recorder) {
        this.recorder = recorder;
    }
}
