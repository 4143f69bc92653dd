/*
 * Runnable that logs the loaded config's tag and then has the owner's reporter report again.
 */
package com.apptimize;

import java.util.List;

/** Runs once the images of an editor config are loaded: reports the views again. */
class ConfigLoadCallback implements Runnable {
    final ActivityViewManager owner;
    final Integer tag;

    ConfigLoadCallback(ActivityViewManager owner, Integer tag, List<ExperimentInfo> info) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void run() {
        Logger.debug(ActivityViewManager.TAG, "config loaded " + tag);
        // Only the tag is used here. The report itself comes from the owner's reporter.
        owner.reporter.report();
    }
}
