package com.apptimize;

/** Hands the report to the UI thread runner, to run with the current activity. */
class ReporterTask implements Runnable {
    final ViewHierarchyReporter this$0;

    ReporterTask(ViewHierarchyReporter reporter) {
        this.this$0 = reporter;
    }

    @Override
    public void run() {
        this$0.dispatcher.addCallback(new ViewReportCallback(this));
    }
}
