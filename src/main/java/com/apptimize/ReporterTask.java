/*
 * Queues a ViewReportCallback wrapping this task on the reporter's dispatcher, so the report runs
 * later from that callback.
 */
package com.apptimize;

/** Hands the report to the UI thread runner, to run with the current activity. */
class ReporterTask implements Runnable {
    final ViewHierarchyReporter reporter;

    ReporterTask(ViewHierarchyReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        reporter.dispatcher.addCallback(new ViewReportCallback(this));
    }
}
