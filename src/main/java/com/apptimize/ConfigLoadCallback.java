package com.apptimize;

import java.util.List;

/** Runs once the images of an editor config are loaded: reports the views again. */
class ConfigLoadCallback implements Runnable {
    final ActivityViewManager owner;
    final Integer tag;
    final List<ExperimentInfo> info;

    ConfigLoadCallback(ActivityViewManager owner, Integer tag, List<ExperimentInfo> info) {
        this.owner = owner;
        this.tag = tag;
        this.info = info;
    }

    @Override
    public void run() {
        Logger.debug(ActivityViewManager.TAG, "config loaded " + tag);
        owner.reporter.report();
    }
}
