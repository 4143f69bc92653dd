/*
 * Holds one ExperimentManager, update event and first-run flag, so that a notifyExperimentRun call
 * can be handed to an executor and run later.
 */
package com.apptimize;

class VariantRunTask implements Runnable
{
    final UpdateEvent abVariant;

    final boolean firstRun;

    final ExperimentManager owner;

    VariantRunTask(ExperimentManager _owner, UpdateEvent _abVariant, boolean _firstRun) {
        owner = _owner;
        abVariant = _abVariant;
        firstRun = _firstRun;
    }

    @Override
    public void run()
    {
        owner.notifyExperimentRun(abVariant, firstRun);
    }
}
