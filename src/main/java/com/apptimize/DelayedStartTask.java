/*
 * Runnable holding only the manager; each run posts a new DelayedStartStep built from itself
 * through BuildFlags.post under ExperimentManager.TAG.
 */
package com.apptimize;

class DelayedStartTask implements Runnable {
    final ExperimentManager em;

    DelayedStartTask(ExperimentManager experimentManager){
        this.em = experimentManager;
    }

    @Override
    public void run() {
        BuildFlags.post(ExperimentManager.TAG, new DelayedStartStep(this));
    }
}
