package com.apptimize;

class DelayedStartTask implements Runnable {
    final ExperimentManager em;

    DelayedStartTask(com.apptimize.ExperimentManager experimentManager){
        this.em = experimentManager;
    }

    @Override
    public void run() {
        BuildFlags.post(ExperimentManager.TAG, new DelayedStartStep(this));
    }
}
