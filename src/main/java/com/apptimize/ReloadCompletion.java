/*
 * Runnable that only writes a verbose log line when a reload requested by another process
 * finishes; its run method reads no ImageCache state.
 */
package com.apptimize;

/**
 * Completion of a reload that another process asked for through {@link ImageCache}'s loadUri;
 * the waiters are released when the image is marked loaded, so this only logs the end.
 */
class ReloadCompletion implements Runnable {
    final ImageCache owner;

    ReloadCompletion(ImageCache owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.verbose(ImageCache.TAG, "Requested image reload finished");
    }
}
