/*
 * Wraps one ApptimizeVar as an Invocation whose invoke, holding Apptimize.lock, either returns the
 * resolved variable after asking the message handler to send variables, or returns the wrapped
 * variable unchanged.
 */
package com.apptimize;

/**
 * Checks the log level before resolving the variable.
 */
final class VerboseVarGetter implements Invocation {

    final ApptimizeVar apptimizeVar;

    VerboseVarGetter(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar invoke() {
        synchronized (Apptimize.lock) {
            // Resolution happens when no guard is set or logMessage returns false. When it returns
            // true, the wrapped variable comes back unresolved.
            if ( Apptimize.guard == null || !Apptimize.guard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, tag)) {
                ApptimizeVar realVar = VariableResolver.resolve(apptimizeVar);
                // The manager and its handler may each be null, which skips only the send.
                if (Apptimize.manager != null) {
                    MessageHandler messageHandler = Apptimize.manager.getMessageHandler();
                    if ( messageHandler != null ) {
                        messageHandler.sendVariables();
                    }
                }
                return realVar;
            }
            else {
                return apptimizeVar;
            }
        }
    }

    private static final String tag = "";

}
