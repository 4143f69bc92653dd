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
    public ApptimizeVar getVariable() {
        synchronized (Apptimize.e) {
            if ( Apptimize.u == null || !Apptimize.u.isEnabled(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.k, tag)) {
                ApptimizeVar realVar = VariableResolver.resolve(apptimizeVar);
                if (Apptimize.n != null) {
                    MessageHandler msgh = Apptimize.n.getMessageHandler();
                    if ( msgh != null ) {
                        msgh.sendVariables();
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
