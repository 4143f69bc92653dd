/*
 * Base of the public calls that reach the SDK manager. run() takes Apptimize.lock, returns early
 * if isSuppressed says so, and otherwise sends the call to apply() when Apptimize.manager is set
 * or to beforeSetup() when it is null. Subclasses supply apply() and may override beforeSetup() to
 * keep the call instead of dropping it. The call name goes into the log messages.
 */
package com.apptimize;

/**
 * A public call of {@link Apptimize} that hands on to the manager. It is skipped while this SDK
 * version is suppressed; before setup it is dropped with a warning unless {@link #beforeSetup()}
 * keeps it for setup to hand on.
 */
abstract class ManagerTask implements Runnable {
    final String call;

    ManagerTask(String call) {
        this.call = call;
    }

    /** True, logged, while this SDK version is suppressed; called under {@link Apptimize#lock}. */
    static boolean isSuppressed(String call) {
        // The result is whatever guard.logMessage returns, so a null guard means the call is never
        // suppressed; the logged text names the skipped call.
        return Apptimize.guard != null && Apptimize.guard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, call + " skipped");
    }

    /** The manager, or null (logged) while suppressed or not set up; called under {@link Apptimize#lock}. */
    static ApptimizeInstance target(String call) {
        if (isSuppressed(call)) {
            return null;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, call + ": not set up");
        }
        return Apptimize.manager;
    }

    /** Hands the call on to the manager. */
    abstract void apply(ApptimizeInstance manager);

    /** Runs instead of {@link #apply} before setup; the call is dropped. */
    void beforeSetup() {
        Logger.warn(Apptimize.logTag, call + ": not set up");
    }

    @Override
    public void run() {
        // The suppression check, the manager read and the hand-off all run under Apptimize.lock,
        // the lock isSuppressed and target expect their callers to hold.
        synchronized (Apptimize.lock) {
            if (isSuppressed(call)) {
                return;
            }
            if (Apptimize.manager == null) {
                beforeSetup();
            } else {
                apply(Apptimize.manager);
            }
        }
    }
}
