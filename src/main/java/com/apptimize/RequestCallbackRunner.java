/*
 * Runs the callbacks registered for one request id of an ImageCache, taking their list out of
 * callbacksByRequest first.
 */
package com.apptimize;

import java.util.List;

/** Runs, once, the callbacks waiting for one load request of an {@link ImageCache}. */
class RequestCallbackRunner implements Runnable {
    static final String TAG = RequestCallbackRunner.class.getSimpleName();

    final ImageCache owner;
    final int requestId;

    RequestCallbackRunner(ImageCache owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // Removing the list makes the run once-only: a second run for the same id finds null and
        // does nothing.
        List<Runnable> callbacks = owner.callbacksByRequest.remove(requestId);
        if (callbacks == null) {
            return;
        }
        for (Runnable callback : callbacks) {
            // Each callback is guarded, so a failing callback is logged and the rest still run.
            try {
                callback.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, "Image load callback failed", e);
            }
        }
    }
}
