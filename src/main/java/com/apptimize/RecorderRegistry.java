package com.apptimize;

/** Holds the event recorder of the running SDK once it has registered itself. */
class RecorderRegistry {
    static final String TAG = RecorderRegistry.class.getSimpleName();

    private EventRecorder recorder;

    synchronized void register(EventRecorder recorder) {
        this.recorder = recorder;
    }

    synchronized EventRecorder getRecorder() {
        return recorder;
    }
}
